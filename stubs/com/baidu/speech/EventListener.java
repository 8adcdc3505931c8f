/*
 * Stand-in for com.baidu.speech.EventListener of the Baidu speech SDK (not served here): receives
 * the recogniser's events (name, JSON params, data).
 */
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
