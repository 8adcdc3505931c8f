/*
 * Base64 with - and _ in place of + and /, and without padding, so two bytes encode to three
 * characters.
 */
package com.example.ppmap.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 请求参数编码：UTF-8 字节的 URL 安全 Base64（无换行、无填充），可直接拼在 URL 中
 */
public class ParamCodec {

    public static String encode(String value) {
        byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
