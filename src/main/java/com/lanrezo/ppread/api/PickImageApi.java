/*
 * Lists and batch-deletes picked images on the server, reporting to a single PickImageCallback.
 * Loading uses id 0 and deletion uses id 1; each notify helper looks up the current callback at
 * delivery time and does nothing when it is null. The list reply is parsed like the article lists:
 * code "200", then a nested data object with the page under data.data and a count.
 */
package com.lanrezo.ppread.api;

import com.lanrezo.ppread.entity.ImageEntity;
import com.lanrezo.ppread.net.BodyCallback;
import com.lanrezo.ppread.net.HttpClient;
import com.lanrezo.ppread.net.ResponseCallback;
import com.lanrezo.ppread.util.SignUtil;
import com.live.utils.JsonHttpUtils;
import com.live.utils.LogUtil;

import okhttp3.Call;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description :多图信息相关接口请求
 */
public class PickImageApi {
    private PickImageCallback callback;

    /**
     * onLoaded serves loadPickImages and onDeleted signals success for deletePickImages; onFailure
     * serves both, told apart by id.
     */
    public interface PickImageCallback {

        void onLoaded(int id, List<ImageEntity> list, int count);

        void onDeleted(int id);

        void onFailure(int id, String msg);
    }

    public PickImageApi(PickImageCallback callback) {

        setCallback(callback);
    }

    private void notifyListLoaded(int id, List<ImageEntity> list, int count) {

        PickImageCallback callback = getCallback();

        if (null != callback) {

            callback.onLoaded(id, list, count);
        }
    }

    private void notifyDeleted(int id) {

        PickImageCallback callback = getCallback();

        if (null != callback) {

            callback.onDeleted(id);
        }
    }

    private void notifyFailure(int id, String msg) {

        PickImageCallback callback = getCallback();

        if (null != callback) {

            callback.onFailure(id, msg);
        }
    }

    public PickImageCallback getCallback() {
        return callback;
    }

    public void setCallback(PickImageCallback callback) {
        this.callback = callback;
    }

    /**
     * page and limit are sent as decimal strings; a JSONException from a missing field is reported
     * through onFailure with id 0.
     */
    public void loadPickImages(final int page, final int limit) {

        Map<String, String> params = new HashMap<>();
        params.put("page", page + "");
        params.put("limit", limit + "");
        HttpClient.get(true, "http://192.168.1.115:8309/article/api/article/listPickImag", params, new ResponseCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.logError("图片列表", e.getMessage());
                notifyFailure(0, "网络开小差了");
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.logError("图片列表", response);

                try {
                    JSONObject json = new JSONObject(response);
                    if ("200".equals(json.getString("code"))) {
                        JSONObject data = new JSONObject(json.getString("data"));
                        // parseList builds ImageEntity objects from the JSON array text found in
                        // data.data.
                        List<ImageEntity> list = JsonHttpUtils.parseList(data.getString("data"),ImageEntity.class);
                        int count = data.getInt("count");
                        notifyListLoaded(0, list, count);
                    } else {
                        String msg = json.getString("message");
                        notifyFailure(0, msg);
                    }
                } catch (JSONException e) {
                    notifyFailure(0, e.getMessage());
                }
            }
        });
    }

    /**
     * Sends all ids in one signed request. The signature covers only the timestamp and nonce, not
     * the ids, and the ids array goes into the map unconverted, leaving its encoding to postJson.
     */
    public void deletePickImages(int[] ids) {

        String tx = SignUtil.currentTimeSeconds();
        String nonce = "" + SignUtil.randomInt(100000);
        String sign = SignUtil.sign(tx, nonce);

        Map<String, Object> params = new HashMap<>();
        params.put("tx", tx);
        params.put("ext", nonce);
        params.put("sign", sign);
        params.put("ids", ids);
        HttpClient.postJson(true, "http://192.168.1.115:8309/article/api/article/deletePickImagBatch", params, new BodyCallback() {
            @Override
            public void onError(IOException e) {
                LogUtil.logError("删除图片", e.getMessage());
                notifyFailure(1, "网络开小差了");
            }

            @Override
            public void onSuccess(String s) {
                LogUtil.logError("删除图片", s);

                try {
                    // onDeleted runs only if checkSuccess returns normally; any exception from it
                    // becomes onFailure carrying its message.
                    JsonHttpUtils.checkSuccess(s);
                    notifyDeleted(1);
                } catch (Exception e) {
                    notifyFailure(1, e.getMessage());
                }
            }
        });
    }
}
