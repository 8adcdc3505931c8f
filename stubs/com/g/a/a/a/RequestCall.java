/* Part of the stand-in for the unserved HTTP helper com.g.a.a.* (see com.g.a.a.a_2): a built request;
 * b(callback) sends it on the shared client and answers the callback on the main thread. */
package com.g.a.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    /**
     * Every callback gets id 0 here. OkHttpUtils passes the id that was set on the request
     * builder.
     */
    private static final int ID = 0;
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    /**
     * The callback parses the response (its b, on the network thread), then gets onResponse with
     * the result, or onError for a failed call, a status other than 2xx or a parse error.
     */
    public <T> void b(final com.g.a.a.b.a_2<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        com.g.a.a.a_2.a().c().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                error(main, callback, call, e);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        error(main, callback, call, new IOException("request failed, response code " + response.code()));
                        return;
                    }
                    final T result = callback.b(response, ID);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, ID);
                        }
                    });
                } catch (Exception e) {
                    error(main, callback, call, e);
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    private static void error(Handler main, final com.g.a.a.b.a_2<?> callback, final Call call, final Exception e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, ID);
            }
        });
    }
}
