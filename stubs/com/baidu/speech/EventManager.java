/*
 * Stand-in for com.baidu.speech.EventManager of the Baidu speech SDK (not served here): takes
 * commands ("asr.start", "asr.stop", "asr.cancel", ...) and tells its listeners the events.
 */
package com.baidu.speech;

public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
