/*
 * Parses server JSON responses with a shared Gson whose factory makes String values read JSON null
 * as an empty string. parseData first runs checkSuccess, which throws WebReqException with the
 * response's code and its message (or msg) when success is false. It then deserializes the "data"
 * member into the requested class. parseList turns a JSON array string into a list, converting one
 * element at a time.
 */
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

public class JsonHttpUtils {
    private static Gson gson;

    static {
        if (gson == null)
            gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new StringTypeAdapterFactory()).create();
    }

    public static <T> T parseData(String json, Class<T> classOfT) throws WebReqException, JSONException {
        checkSuccess(json);
        // The data member is taken as text and parsed again by Gson; a missing data key throws
        // JSONException.
        json = new JSONObject(json).getString("data");

        return JsonHttpUtils.fromJson(json, classOfT);
    }
    /**
     * 校验 success 字段，为 false 时抛出 WebReqException
     */
    public static void checkSuccess(String json) throws WebReqException, JSONException {
        JSONObject response = new JSONObject(json);
        boolean success = response.getBoolean("success");
        int code;
        String message;

        if (!success) {
            // A missing code throws JSONException here instead of WebReqException.
            code = response.getInt("code");
            // Falls back to msg when message is absent; if neither key exists, the JSONException
            // from the msg lookup propagates.
            try {
                message = response.getString("message");
            } catch (Exception e) {
                message = response.getString("msg");
            }
            throw new WebReqException(code, message);
        }
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T object = null;
        if (gson != null)
            object = gson.fromJson(json, classOfT);

        return object;
    }

    public static <T> List<T> parseList(String json, Class<T> classOfT) {
        List<T> list = new ArrayList<T>();
        if (gson != null) {
            // json must be a JSON array; any other shape makes getAsJsonArray throw
            // IllegalStateException, and an empty array gives an empty list.
            Iterator<JsonElement> iter = new JsonParser().parse(json).getAsJsonArray().iterator();
            while (iter.hasNext()) {
                JsonElement element = iter.next();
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
         * Example: {"name":null} reads name as "". Non-null tokens go through nextString, so a
         * number such as 12 comes back as "12".
         */
        public String readString(JsonReader reader) throws IOException {
            String str = "";
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();

            } else {
                str = reader.nextString();
            }
            return str;
        }

        @Override
        public void write(JsonWriter writer, Object value) throws IOException {
            writeString(writer, (String) value);
        }

        public void writeString(JsonWriter writer, String value) throws IOException {
            // Writing keeps null as JSON null, so a write-then-read round trip turns a null String
            // into "".
            if (value == null)
                writer.nullValue();
            else
                writer.value(value);
        }

        @Override
        public Object read(JsonReader reader) throws IOException {
            return readString(reader);
        }
    }

    public static class StringTypeAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson use its default adapter for every type other than String.
            if (type.getRawType() != String.class) {
                return null;
            } else {
                return new JsonHttpUtils.StringTypeAdapter();
            }
        }
    }
}
