/*
 * Reads a reply's boolean success key; a missing key, or text that fails to parse, counts as
 * failure.
 */
package com.example.ppmap.util;

import org.json.JSONObject;

/**
 * 返回结果判断
 */
public class JsonUtil {

    /**
     * 返回的 success 为 true 时成功；不是JSON对象时按失败处理
     */
    public static boolean isSuccess(String json) {
        try {
            return new JSONObject(json).optBoolean("success");
        } catch (Exception e) {
            return false;
        }
    }
}
