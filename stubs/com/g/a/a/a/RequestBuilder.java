/* Part of the stand-in for the unserved HTTP helper com.g.a.a.* (see com.g.a.a.a_2): what both request
 * builders share (url, headers, params). */
package com.g.a.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

public abstract class RequestBuilder<B extends RequestBuilder<B>> {
    protected String url;
    protected final Map<String, String> headers = new LinkedHashMap<>();
    protected Map<String, String> params;

    @SuppressWarnings("unchecked")
    public B a(String url) {
        this.url = url;
        return (B) this;
    }

    /** Adds a header. */
    @SuppressWarnings("unchecked")
    public B a(String name, String value) {
        headers.put(name, value);
        return (B) this;
    }

    /** The request's parameters (null: none). */
    @SuppressWarnings("unchecked")
    public B a(Map<String, String> params) {
        this.params = params;
        return (B) this;
    }

    /** The call; its b(callback) sends it. */
    public RequestCall a() {
        Request.Builder builder = new Request.Builder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        return new RequestCall(build(builder));
    }

    protected abstract Request build(Request.Builder builder);
}
