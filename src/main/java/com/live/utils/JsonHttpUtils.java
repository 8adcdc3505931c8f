package com.live.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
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
    private static Gson gson;

    static {
        // Built once with StringTypeAdapterFactory passed in, so String fields go through
        // StringTypeAdapter.
        if (gson == null)
            gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new StringTypeAdapterFactory()).create();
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
            object = gson.fromJson(json, classOfT);

        return object;
    }

    /**
     * Returns an empty list, never null, when the gson field is null; each element is converted
     * separately.
     */
    public static <T> List<T> parseList(String json, Class<T> classOfT) {
        List<T> list = new ArrayList();
        if (gson != null) {
            Iterator iter = new JsonParser().parse(json).getAsJsonArray().iterator();
            while (iter.hasNext()) {
                JsonElement element = (JsonElement) iter.next();
                T object = gson.fromJson(element, classOfT);
                list.add(object);
            }
        }

        return list;
    }

    /**
     * Reads JSON null as an empty string
     */
    public static class StringTypeAdapter extends TypeAdapter {
        /**
         * A JSON null yields "" instead of null, and the reader is still advanced past the null
         * token.
         */
        public String readString(JsonReader paramJsonReader) throws IOException {
            String str = "";
            if (paramJsonReader.peek() == JsonToken.NULL) {
                paramJsonReader.nextNull();

            } else {
                str = paramJsonReader.nextString();
            }
            return str;
        }

        @Override
        public void write(JsonWriter paramJsonWriter, Object value) throws IOException {
            writeString(paramJsonWriter, (String) value);
        }

        public void writeString(JsonWriter paramJsonWriter, String paramString) throws IOException {
            // Null is written differently from "", but reading either back gives "".
            if (paramString == null)
                paramJsonWriter.nullValue();
            else
                paramJsonWriter.value(paramString);
        }

        @Override
        public Object read(JsonReader paramJsonReader) throws IOException {
            return readString(paramJsonReader);
        }
    }

    public static class StringTypeAdapterFactory<T> implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson paramGson, TypeToken<T> paramTypeToken) {
            // Applies only to exactly String.class; returning null lets other adapters handle
            // every other type.
            if (paramTypeToken.getRawType() != String.class) {
                return null;
            } else {
                JsonHttpUtils.StringTypeAdapter adapter = new JsonHttpUtils.StringTypeAdapter();
                return (TypeAdapter<T>) adapter;
            }
        }
    }
}
