package com.live.utils.ex;

/**
 * A reply whose "success" is false: the server's code and message.
 */
public class WebReqException extends Exception {
    private final int code;

    public WebReqException(int code, String message) {
        super(message);
        // The server's code is kept apart from the message so callers can branch on it.
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
