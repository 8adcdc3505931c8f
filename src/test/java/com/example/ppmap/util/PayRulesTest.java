/*
 * Checks the pay and form helpers directly, with no activity: parsing PayResult statuses, encoding
 * with ParamCodec and decoding with the stub server's decoder, the InputValidator rules, the
 * fast-click filter, and JsonUtil's success flag.
 */
package com.example.ppmap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ShopRoutes;

@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    /**
     * Parses raw text as a pay result and returns only its status. The status is read from the
     * braces after resultStatus wherever that key stands, e.g. second in
     * "memo={...};resultStatus={8000}".
     */
    private static String status(String raw) {
        PayResult result = new PayResult(raw);
        result.parse();
        return result.getResultStatus();
    }

    @Test
    public void payResultReadsTheStatus() {
        assertEquals("9000", status("resultStatus={9000};memo={};result={out_trade_no=1;total=2}"));
        assertEquals("8000", status("memo={处理中};resultStatus={8000};result={}"));
        assertEquals("6001", status("resultStatus={6001};memo={用户中途取消};result={}"));
        assertNull(status(""));
        assertNull(status("garbage"));
    }

    @Test
    public void paramCodecRoundTripsThroughTheServersDecoding() {
        // The encoded text must use only letters, digits, '_' and '-', and ShopRoutes.decode must
        // give back the input, whether a phone number, Chinese text with commas, or punctuation
        // such as ':?>~'.
        for (String s : new String[]{"13812345678", "张三,北京市朝阳区,13900000000", "1700000000:ab?>~", ""}) {
            String encoded = ParamCodec.encode(s);
            assertTrue(encoded, encoded.matches("[A-Za-z0-9_-]*"));
            assertEquals(s, ShopRoutes.decode(encoded));
        }
        // The sign goes through the same codec; once decoded it must be digits, a colon and 40
        // lowercase hex characters.
        String sign = ShopRoutes.decode(ParamCodec.encode(SignUtil.createSign()));
        assertTrue(sign, sign.matches("\\d+:[0-9a-f]{40}"));
    }

    @Test
    public void inputRulesOfThePurchaseForm() {
        assertTrue(InputValidator.isValidPhone("13912345678"));
        // A second digit of 2 is refused, and a ten-digit number is too short.
        assertFalse(InputValidator.isValidPhone("12912345678"));
        assertFalse(InputValidator.isValidPhone("1391234567"));
        assertTrue(InputValidator.containsEmoji("好\uD83D\uDE00"));
        assertFalse(InputValidator.containsEmoji("北京市朝阳区1号"));
        assertEquals("王五", InputValidator.sanitize(" 王五 "));
    }

    @Test
    public void fastClicksAndSuccessFlag() {
        // The first call only records id 1; repeating the same id at once counts as fast, but a
        // different id does not.
        ClickFilter.isFastClick(1);
        assertTrue(ClickFilter.isFastClick(1));
        assertFalse(ClickFilter.isFastClick(2));
        assertTrue(JsonUtil.isSuccess("{\"success\":true}"));
        // Both the boolean true and the string "true" count as success, while text that is not
        // JSON counts as failure.
        assertTrue(JsonUtil.isSuccess("{\"success\":\"true\"}"));
        assertFalse(JsonUtil.isSuccess("{\"success\":false}"));
        assertFalse(JsonUtil.isSuccess("not json"));
    }
}
