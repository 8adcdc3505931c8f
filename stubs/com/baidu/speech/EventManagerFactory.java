/*
 * Stand-in for com.baidu.speech.EventManagerFactory of the Baidu speech SDK (not served here), with
 * the microphone and recogniser it stands for. There is no microphone here: a recogniser keeps its
 * listeners and answers commands with the events the SDK sends (asr.start: asr.ready; asr.stop:
 * asr.finish and asr.exit; asr.cancel: asr.exit; stop and cancel only while it listens), on the
 * main thread as the SDK does. What the user says reaches the listening recognisers only through
 * hear(text), called by whoever plays the device (a test): a final result (asr.partial).
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {

    private static final List<Recognizer> LISTENING = new CopyOnWriteArrayList<>();

    /**
     * The context and name are ignored and every call gives a recogniser, whereas the SDK picks
     * the manager by name ("asr" or "wp").
     */
    public static EventManager create(Context context, String name) {
        return new Recognizer();
    }

    /** The user says the text: every listening recogniser reports it as its final result. */
    public static void hear(String text) {
        JSONObject result = new JSONObject();
        try {
            result.put("results_recognition", new JSONArray().put(text));
            result.put("result_type", "final_result");
            result.put("best_result", text);
            result.put("error", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (Recognizer recognizer : LISTENING) {
            recognizer.post("asr.partial", result.toString());
        }
    }

    private static final class Recognizer implements EventManager {
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            if ("asr.start".equals(name)) {
                if (!LISTENING.contains(this)) {
                    LISTENING.add(this);
                }
                post("asr.ready", "{}");
            } else if ("asr.stop".equals(name)) {
                if (LISTENING.remove(this)) {
                    post("asr.finish", "{\"error\":0}");
                    post("asr.exit", "{}");
                }
            } else if ("asr.cancel".equals(name)) {
                if (LISTENING.remove(this)) {
                    post("asr.exit", "{}");
                }
            }
        }

        void post(final String name, final String params) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : new ArrayList<>(listeners)) {
                        listener.onEvent(name, params, null, 0, 0);
                    }
                }
            });
        }
    }
}
