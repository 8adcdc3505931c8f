/*
 * Drives PurchaseActivity under Robolectric against a StubServer that is started before and
 * stopped after each test, with a user logged in and one goods item seeded, whose id every
 * activity receives in its launch intent. One test submits invalid forms one at a time and checks
 * the toast for each and that the server gets no order. Another checks that the form is prefilled
 * from preferences and written back to them, that the first payment option creates an unpaid
 * order, and that the second option ends at a dialog. The last test checks which of the order and
 * waybill panels is shown for the orders on the server.
 */
package com.example.ppmap.ui.activity;

import static com.example.ppmap.ui.activity.MallActivityTest.PHONE;
import static com.example.ppmap.ui.activity.MallActivityTest.waitFor;
import static com.example.ppmap.ui.activity.MallActivityTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.ppmap.R;
import com.example.ppmap.util.PrefsUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
// the WeChat SDK's classes carry no stack map frames: instrumenting them adds the frames the JVM's verifier needs
public class PurchaseActivityTest {
    /**
     * A fresh stub per test; its shop routes are seeded and read back directly, without going
     * through the activity.
     */
    private StubServer server;
    /**
     * Set by addGoods in setUp and sent by open as the string extra "id".
     */
    private int goodsId;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        MallActivityTest.login();
        // Seeded before any activity is built, so the item exists when the activity loads it.
        goodsId = server.shop.addGoods("保温杯", 99, "304不锈钢", "http://img.example:8080/a.png");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PurchaseActivity open() {
        // The id travels as a String extra, not as an int.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class)
                .putExtra("id", String.valueOf(goodsId));
        // setup() runs create, start and resume, so the views and any requests started on create
        // exist before the test touches them.
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    private static String text(PurchaseActivity a, int id) {
        // Casting to TextView also covers EditText fields, which extend it.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * All three fields are set before each click, so every call replaces whatever the previous
     * call left in the same reused activity.
     */
    private static void submit(PurchaseActivity a, String name, String address, String phone) {
        ((EditText) a.findViewById(R.id.edit_goods_name)).setText(name);
        ((EditText) a.findViewById(R.id.edit_goods_address)).setText(address);
        ((EditText) a.findViewById(R.id.edit_goods_phone)).setText(phone);
        a.findViewById(R.id.but_payment).performClick();
    }

    @Test
    public void validatesTheForm() {
        PurchaseActivity a = open();
        // Each row holds name, address, phone and the expected toast; only one field per row is
        // invalid, and the fields checked before it are valid. The over-long address is 51 copies
        // of one character, because new char[51] is filled with '\0' and replace swaps each one.
        // Both a surrogate-pair emoji and the single char U+2764 are rejected, and 12900000000 has
        // 11 digits but is still refused as a phone.
        String[][] cases = {
                {"", "北京市", "13900000000", "请输入姓名"},
                {"张三\uD83D\uDE00", "北京市", "13900000000", "不支持输入表情符号"},
                {"张三", "", "13900000000", "请输入地址"},
                {"张三", new String(new char[51]).replace('\0', '路'), "13900000000", "您输入的地址字数超限"},
                {"张三", "北京市\u2764", "13900000000", "不支持输入表情符号"},
                {"张三", "北京市", "", "请输入联系电话"},
                {"张三", "北京市", "12900000000", "请输入正确联系电话"},
        };
        for (String[] c : cases) {
            submit(a, c[0], c[1], c[2]);
            // Only the latest toast is read, so a case that raised no toast would be compared
            // against the previous case's text.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // No invalid case reaches the server: PHONE still has no orders.
        assertTrue(server.shop.orders(PHONE).isEmpty());
    }

    @Test
    public void prefillsThenPaysWithAlipayUnpaid_wechatNotInstalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The three values are stored before open, so the activity can read them while it is being
        // created.
        PrefsUtil.saveString(context, "goods_name", "李四");
        PrefsUtil.saveString(context, "goods_phone", "13700000000");
        PrefsUtil.saveString(context, "goods_address", "上海市");
        final PurchaseActivity a = open();
        assertEquals("李四", text(a, R.id.edit_goods_name));
        assertEquals("13700000000", text(a, R.id.edit_goods_phone));
        assertEquals("上海市", text(a, R.id.edit_goods_address));
        final RadioButton alipay = a.findViewById(R.id.radiobutton1);
        RadioButton wechat = a.findViewById(R.id.radiobutton2);
        // Polled rather than asserted at once, because the first option may be checked only after
        // setup returns.
        waitFor(() -> alipay.isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.Rel_wxpay).getVisibility());

        final Button pay = a.findViewById(R.id.but_payment);
        // The name has surrounding spaces; the saved value read back below is trimmed.
        submit(a, " 王五 ", "广州市天河区", "13600000000");
        // Right after the click the button stops taking clicks, so a second submit cannot start
        // while the first is pending.
        assertFalse(pay.isClickable());
        assertEquals("王五", PrefsUtil.getStringOrEmpty(context, "goods_name"));
        assertEquals("广州市天河区", PrefsUtil.getStringOrEmpty(context, "goods_address"));
        assertEquals("13600000000", PrefsUtil.getStringOrEmpty(context, "goods_phone"));
        // The first payment option ends in the failure toast, and only then is the button
        // clickable again.
        waitForToast("支付失败");
        assertTrue(pay.isClickable());
        List<ShopRoutes.Order> orders = server.shop.orders(PHONE);
        assertEquals(1, orders.size());
        // The order is stored with state "0", which the last test shows as unpaid.
        assertEquals("0", orders.get(0).state);
        assertEquals(goodsId, orders.get(0).goodsId);

        // The second option is chosen and paid again with the form left as it is.
        wechat.setChecked(true);
        pay.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("微信客户端未安装或微信应用未打开，请确认安装微信或者已打开再试！",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(pay.isClickable());
        // Still one order: the second option stops at the dialog and adds nothing on the server.
        assertEquals(1, server.shop.orders(PHONE).size());
    }

    @Test
    public void showsTheLatestWaybillElseTheLatestOrder() throws Exception {
        // A single unpaid order without carrier or waybill number.
        server.shop.addOrder(PHONE, goodsId, "0", "", "");
        final PurchaseActivity first = open();
        // The order panel appears once the asynchronous load has finished.
        waitFor(() -> first.findViewById(R.id.Lin_order).getVisibility() == View.VISIBLE);
        assertEquals("未支付", text(first, R.id.text_state));
        assertEquals("保温杯", text(first, R.id.text_name));
        assertEquals(View.GONE, first.findViewById(R.id.Lin_waybill).getVisibility());

        // A shipped order with state "2" and a waybill, followed by a later order with state "1"
        // and none.
        ShopRoutes.Order shipped = server.shop.addOrder(PHONE, goodsId, "2", "顺丰速运", "SF1234567890");
        server.shop.addOrder(PHONE, goodsId, "1", "", "");
        final PurchaseActivity second = open();
        waitFor(() -> second.findViewById(R.id.Lin_waybill).getVisibility() == View.VISIBLE);
        // The waybill panel shows the shipped order's id even though a later order exists.
        assertEquals(shipped.orderid, text(second, R.id.text_number_y));
        assertEquals("已发货", text(second, R.id.text_state_y));
        assertEquals("顺丰速运", text(second, R.id.text_company_y));
        assertEquals("SF1234567890", text(second, R.id.text_numb_y));
        assertEquals(View.GONE, second.findViewById(R.id.Lin_order).getVisibility());
    }
}
