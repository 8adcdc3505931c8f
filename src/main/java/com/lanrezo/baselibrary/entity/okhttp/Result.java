package com.lanrezo.baselibrary.entity.okhttp;

/**
 * The common head of the servers' replies: "code" and "message".
 */
public class Result {
    /**
     * Only getters: code and message come from parsing a reply.
     */
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
