/*
 * Fetches one article's body text and image list and hands them to the ArticleDetailCallback,
 * using id 0 for both success and failure. The article id is appended to the request path and no
 * query parameters are sent; results go through notify helpers that ignore a null callback.
 */
package com.lanrezo.ppread.api;

import com.lanrezo.ppread.net.HttpClient;
import com.lanrezo.ppread.net.ResponseCallback;
import com.live.utils.LogUtil;

import okhttp3.Call;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description :文章详细信息接口请求
 */

public class ArticleDetailApi {

    private ArticleDetailCallback callback;

    /**
     * onLoaded gets the image URLs in the order the server lists them plus the content text;
     * onFailure gets a fixed network message, the server message or a JSON parse error.
     */
    public interface ArticleDetailCallback {

        void onLoaded(int id, List<String> imageUrls, String content);

        void onFailure(int id, String msg);
    }

    public ArticleDetailApi(ArticleDetailCallback callback) {

        setCallback(callback);
    }

    private void notifyLoaded(int id, List<String> imageUrls, String content) {

        ArticleDetailCallback callback = getCallback();

        if (null != callback) {

            callback.onLoaded(id, imageUrls, content);
        }
    }

    private void notifyFailure(int id, String msg) {

        ArticleDetailCallback callback = getCallback();

        if (null != callback) {

            callback.onFailure(id, msg);
        }
    }

    public ArticleDetailCallback getCallback() {
        return callback;
    }

    public void setCallback(ArticleDetailCallback callback) {
        this.callback = callback;
    }

    /**
     * A "200" code leads to onLoaded; any other code yields onFailure with the reply's message
     * field.
     */
    public void loadDetail(int articleId) {

        HttpClient.get(true, "http://192.168.1.115:8309/article/api/article/findArticleById/" + articleId, null, new ResponseCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.logError("文章正文", e.getMessage());
                notifyFailure(0, "网络开小差了");
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.logError("文章正文", response);

                try {
                    JSONObject json = new JSONObject(response);
                    if ("200".equals(json.getString("code"))) {
                        JSONObject data = new JSONObject(json.getString("data"));
                        // getJSONArray throws JSONException when images is absent, so such a reply
                        // ends in onFailure instead of an empty list.
                        JSONArray imageJson = data.getJSONArray("images");       //文章图片
                        List<String> imageList = new LinkedList();
                        // An empty images array leaves imageList empty, and onLoaded is still
                        // called.
                        if (null != imageJson && imageJson.length() > 0) {
                            for (int i = 0; i < imageJson.length(); i++) {
                                imageList.add(imageJson.getString(i));
                            }
                        }
                        String content = data.getString("content");         //文章内容
                        notifyLoaded(0, imageList, content);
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
}
