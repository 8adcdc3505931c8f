/* Part of the stand-in for the unserved HTTP helper com.g.a.a.* (see com.g.a.a.a_2): the GET builder. */
package com.g.a.a.a;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class a_2 extends RequestBuilder<a_2> {

    @Override
    protected Request build(Request.Builder builder) {
        HttpUrl.Builder target = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                target.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.url(target.build()).get().build();
    }
}
