/* Part of the stand-in for the unserved HTTP helper com.g.a.a.* (see com.g.a.a.a_2): the callback of a
 * request. b parses the response on the network thread; onResponse/onError come on the main thread. */
package com.g.a.a.b;

import okhttp3.Call;
import okhttp3.Response;

public abstract class a_2<T> {

    public abstract T b(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
