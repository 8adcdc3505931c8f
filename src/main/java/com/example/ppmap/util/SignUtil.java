/*
 * Builds a sign from the Unix time in seconds, a colon, and DigestUtil's digest of the sign key
 * followed by that time.
 */
package com.example.ppmap.util;

import com.digest.util.DigestUtil;
import com.monitor.config.AppConfig;

/**
 * 支付请求签名
 */
public class SignUtil {

    /**
     * 时间戳（秒）:SHA1(签名密钥 + 时间戳)
     */
    public static String createSign() {
        long timestamp = System.currentTimeMillis() / 1000;
        return timestamp + ":" + DigestUtil.digest(AppConfig.SIGN_KEY + timestamp);
    }
}
