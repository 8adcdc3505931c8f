package com.live.utils;

import com.d.a.l;
import com.d.a.q;
import com.d.a.w;
import com.d.a.x;
import com.live.utils.ex.WebReqException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses responses carrying "success", "data", and on failure "code" plus "message" or "msg".
 */
public class JsonHttpUtils {
    private static com.d.a.f gson;

    static {
        // Built once with StringTypeAdapterFactory passed in, so String fields go through
        // StringTypeAdapter.
        if (gson == null)
            gson = new com.d.a.g()
                    .a(new StringTypeAdapterFactory()).b();
    }

    /**
     * Throws WebReqException when success is false; a missing "data" key throws JSONException.
     */
    public static <T> T parseData(String paramString, Class<T> paramClass) throws WebReqException, JSONException {
        checkSuccess(paramString);
        paramString = new JSONObject(paramString).getString("data");

        return JsonHttpUtils.fromJson(paramString, paramClass);
    }
    /**
     * 校验 success 字段，为 false 时抛出 WebReqException
     */
    public static void checkSuccess(String paramString) throws WebReqException, JSONException {
        JSONObject localJSONObject = new JSONObject(paramString);
        boolean bool = localJSONObject.getBoolean("success");
        Integer code;
        String str2;

        if (!bool) {
            // On failure "code" must exist and be an int; "message" is tried before "msg", and if
            // both are absent the JSONException propagates.
            code = localJSONObject.getInt("code");
            try {
                str2 = localJSONObject.getString("message");
            } catch (Exception e) {
                str2 = localJSONObject.getString("msg");
            }
            throw new WebReqException(code.intValue(), str2);
        }
    }

    /**
     * Returns null when the gson field is null.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        T object = null;
        if (gson != null)
            object = gson.a(json, classOfT);

        return object;
    }

    /**
     * Returns an empty list, never null, when the gson field is null; each element is converted
     * separately.
     */
    public static <T> List<T> parseList(String json, Class<T> classOfT) {
        List<T> list = new ArrayList();
        if (gson != null) {
            Iterator iter = new q().a(json).l().iterator();
            while (iter.hasNext()) {
                l element = (l) iter.next();
                T object = gson.a(element, classOfT);
                list.add(object);
            }
        }

        return list;
    }

    /**
     * Reads JSON null as an empty string
     */
    public static class StringTypeAdapter extends w {
        /**
         * A JSON null yields "" instead of null, and the reader is still advanced past the null
         * token.
         */
        public String readString(com.d.a.d.a_2 paramJsonReader) {
            String str = "";
            if (paramJsonReader.f() == com.d.a.d.b_2.NULL) {
                paramJsonReader.j();

            } else {
                str = paramJsonReader.h();
            }
            return str;
        }

        @Override
        public void a(com.d.a.d.c paramJsonWriter, Object value) throws IOException {
            writeString(paramJsonWriter, (String) value);
        }

        public void writeString(com.d.a.d.c paramJsonWriter, String paramString) throws IOException {
            // Null is written differently from "", but reading either back gives "".
            if (paramString == null)
                paramJsonWriter.f();
            else
                paramJsonWriter.b(paramString);
        }

        @Override
        public Object b(com.d.a.d.a_2 paramJsonReader) {
            return readString(paramJsonReader);
        }
    }

    public static class StringTypeAdapterFactory<T> implements x {
        @Override
        public <T> w<T> a(com.d.a.f paramGson, com.d.a.c.a_2<T> paramTypeToken) {
            // Applies only to exactly String.class; returning null lets other adapters handle
            // every other type.
            if (paramTypeToken.a() != String.class) {
                return null;
            } else {
                JsonHttpUtils.StringTypeAdapter adapter = new JsonHttpUtils.StringTypeAdapter();
                return (w<T>) adapter;
            }
        }
    }
}
