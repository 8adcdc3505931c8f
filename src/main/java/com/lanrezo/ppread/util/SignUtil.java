/*
 * Builds device identifiers and request signatures: getDeviceId joins the Android ID and hardware
 * serial, or a random id held in a static field, buildAlias derives a tag from that id, and sign
 * joins a fixed key, parameters and a suffix before passing them to b_2.b. Also gives random
 * numbers, random letter-digit strings and the Unix time in seconds.
 */
package com.lanrezo.ppread.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.a.a.b_2;
import com.lanrezo.baselibrary.utils.PermissionUtils;
import com.lanrezo.baselibrary.utils.StringUtils;
import com.lanrezo.ppread.commom.AppConstants;
import com.live.utils.LogUtil;

import java.util.Random;

public class SignUtil {
    /**
     * The id made up when the device gives none, kept so that every call answers the same.
     */
    private static String randomId;

    /**
     * Returns a value from 0 to i - 1; Random.nextInt throws for i of zero or less.
     */
    public static int randomInt(int i) {
        Random ran = new Random();
        return ran.nextInt(i);
    }


    /**
     * 获取当前时间戳
     */
    public static String currentTimeSeconds() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }


    /**
     * 获取设备的唯一标识
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serial = null;
        // From Android O the serial needs READ_PHONE_STATE; without it serial stays null,
        // isValidId rejects it and the random id is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                serial = Build.getSerial();
            }
        } else {
            serial = Build.SERIAL;
        }
        String id = "";
        // If either part is empty or starts with six zeros, the id becomes 32 random letters and
        // digits followed by the current time in milliseconds, made once and then kept.
        if (!isValidId(androidId) || !isValidId(serial)) {
            if (randomId == null) {
                androidId = SignUtil.randomString(32);
                serial = System.currentTimeMillis() + "";
                randomId = androidId + serial;
            }
            id = randomId;
        } else {
            id = androidId + serial;
        }


        return id;
    }


    public static String buildAlias(Context context, String name) {

        String deviceId = getDeviceId(context);
        // Takes the first eight characters of b_2.a's result for the device id; a shorter result
        // would make substring throw.
        String alias = b_2.a(deviceId).substring(0, 8);

        StringBuilder sb = new StringBuilder();
        sb.append(alias).append("_").append(name).append("_").append("1.0").append("_").append(AppConstants.appFlag);
        // Every dot, including the one in "1.0", becomes an underscore, so prefix abcd1234, name
        // news and flag x give abcd1234_news_1_0_x.
        String value = sb.toString().replace(".", "_");
        LogUtil.logError("别名", value);
        return value;
    }

    public static String sign(String suffix, Object... params) {

        StringBuilder sb = new StringBuilder();

        sb.append(AppConstants.sha1Key);
        // Each parameter is appended through String.valueOf, so null adds "null" and the order of
        // params changes the result.
        for (Object param : params) {
            sb.append(param);
        }

        sb.append(suffix);
        return b_2.b(sb.toString());
    }

    public static boolean isValidId(String id) {
        return !StringUtils.isEmpty(id) && !id.startsWith("000000");
    }


    /**
     * 获取随机字符串
     */
    public static String randomString(int length) {

        String val = "";
        String[] param = {"char", "num"};
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            // Each position is a letter or a digit with even odds; letters start at 65 (uppercase)
            // or 97 (lowercase) plus 0 to 25, digits are 0 to 9.
            String d = param[random.nextInt(2) % 2 == 0 ? 0 : 1];
            if ("char".equalsIgnoreCase(d)) {
                int choice = random.nextInt(2) % 2 == 0 ? 65 : 97;
                val += (char) (choice + random.nextInt(26));
            } else if ("num".equalsIgnoreCase(d)) {
                val += String.valueOf(random.nextInt(10));
            }
        }
        return val;
    }
}
