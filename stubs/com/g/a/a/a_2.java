/* Stand-in for the unserved HTTP helper over okhttp that the app calls under the shrunk names com.g.a.a.*
 * (an "OkHttpUtils"): com.g.a.a.a_2 holds the shared OkHttpClient and hands out request builders. */
package com.g.a.a;

import okhttp3.OkHttpClient;

public class a_2 {
    private static volatile a_2 instance;
    private final OkHttpClient client;

    private a_2(OkHttpClient client) {
        this.client = client;
    }

    /** Keeps client as the shared client of every request (the application's start calls it). */
    public static a_2 a(OkHttpClient client) {
        // Here each call replaces the instance, whereas OkHttpUtils keeps the first instance it
        // made.
        instance = new a_2(client);
        return instance;
    }

    /** The instance; a plain OkHttpClient when nobody set one. */
    public static a_2 a() {
        if (instance == null) {
            synchronized (a_2.class) {
                if (instance == null) {
                    instance = new a_2(new OkHttpClient());
                }
            }
        }
        return instance;
    }

    public OkHttpClient c() {
        return client;
    }

    /** A GET request: the params go into the query. */
    public static com.g.a.a.a.a_2 d() {
        return new com.g.a.a.a.a_2();
    }

    /** A POST of a form (multipart when a file is added). */
    public static com.g.a.a.a.c e() {
        return new com.g.a.a.a.c();
    }
}
