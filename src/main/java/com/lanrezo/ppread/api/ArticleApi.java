/*
 * Wraps the article and collection HTTP endpoints: each public method builds request parameters,
 * sends them through HttpClient, parses the JSON reply and reports back through the single
 * ArticleCallback held in the field. Every result carries a fixed request id so one callback can
 * tell the calls apart: 0 for the article list, 1 for deletion, 3 for the collection list, 4 for
 * adding and 5 for removing collections. Results pass through the notify helpers, which read the
 * callback at delivery time and drop the result when it is null. The collection add and remove
 * calls also attach a timestamp, a nonce and a signature from SignUtil.
 */
package com.lanrezo.ppread.api;

import com.lanrezo.ppread.entity.NewsEntity;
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
 * Description :文章基本信息相关接口请求
 */

public class ArticleApi {
    /**
     * Read by the notify helpers when a reply arrives, not captured per request, so replacing it
     * with setCallback also redirects results of requests already sent.
     */
    private ArticleCallback callback;

    /**
     * Receives the outcome of every request; the id argument names the request that produced it,
     * using the fixed ids each method passes.
     */
    public interface ArticleCallback {

        /**
         * count is taken from the reply's data.count field and is reported separately from the
         * size of list.
         */
        void onListLoaded(int id, List<NewsEntity> list, int count);

        void onSuccess(int id);

        void onFailure(int id, String msg);
    }

    public ArticleApi(ArticleCallback callback) {

        setCallback(callback);
    }

    /**
     * The null check lets the owner detach the callback; results that arrive afterwards are
     * discarded without error.
     */
    private void notifyListLoaded(int id, List<NewsEntity> list, int count) {

        ArticleCallback callback = getCallback();

        if (null != callback) {

            callback.onListLoaded(id, list, count);
        }
    }

    private void notifySuccess(int id) {

        ArticleCallback callback = getCallback();

        if (null != callback) {

            callback.onSuccess(id);
        }
    }

    private void notifyFailure(int id, String msg) {

        ArticleCallback callback = getCallback();

        if (null != callback) {

            callback.onFailure(id, msg);
        }
    }

    public ArticleCallback getCallback() {
        return callback;
    }

    public void setCallback(ArticleCallback callback) {
        this.callback = callback;
    }

    /**
     * Requests one page of articles, with page and limit sent as decimal strings. The result comes
     * back with id 0 through onListLoaded, or through onFailure with a fixed network message on
     * transport errors, the server message when code is not "200", or the parser's text.
     */
    public void loadArticles(int page, final int limit) {

        Map<String, String> params = new HashMap<>();
        params.put("page", page + "");
        params.put("limit", limit + "");
        HttpClient.get(true, "http://192.168.1.115:8309/article/api/article/selectArticles", params, new ResponseCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.logError("文章列表", e.getMessage());
                notifyFailure(0, "网络开小差了");
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.logError("文章列表", response);

                try {
                    JSONObject json = new JSONObject(response);
                    // getString returns the field as text, so a code of 200 matches here; any
                    // other value is a failure reported with the message field.
                    if ("200".equals(json.getString("code"))) {
                        // data is a nested object holding the page under data.data and the count;
                        // it is re-parsed from its string form.
                        JSONObject data = new JSONObject(json.getString("data"));
                        List<NewsEntity> list = JsonHttpUtils.parseList(data.getString("data"), NewsEntity.class);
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
     * Deletes one article and reports with id 1. Inside the callbacks, id refers to the callback's
     * own parameter, not to the article id.
     */
    public void deleteArticle(int id) {

        Map<String, String> params = new HashMap<>();
        params.put("id", id + "");
        HttpClient.delete(true, "http://192.168.1.115:8309/article/api/article/deleteArticleById", params, new ResponseCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.logError("删除文章", e.getMessage());
                notifyFailure(1, "网络开小差了");
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.logError("删除文章", response);

                try {
                    // notifySuccess runs only if checkSuccess returns without throwing; any
                    // exception becomes onFailure with id 1 and its message.
                    JsonHttpUtils.checkSuccess(response);
                    notifySuccess(1);
                } catch (Exception e) {
                    notifyFailure(1, e.getMessage());
                }
            }
        });
    }

    /**
     * Adds one article to the collection, reported with id 4. The signature covers only the
     * timestamp and nonce, and the nonce is sent under the ext key.
     */
    public void addCollect(int id) {

        String tx = SignUtil.currentTimeSeconds();
        String nonce = "" + SignUtil.randomInt(100000);
        String sign = SignUtil.sign(tx, nonce);

        Map<String, String> params = new HashMap<>();
        params.put("tx", tx);
        params.put("ext", nonce);
        params.put("id", id + "");
        params.put("sign", sign);
        HttpClient.postJson(true, "http://192.168.1.115:8309/article/api/collect/addCollect", params, new BodyCallback() {
            @Override
            public void onError(IOException e) {
                LogUtil.logError("收藏文章", e.getMessage());
                notifyFailure(4, "网络开小差了");
            }

            @Override
            public void onSuccess(String s) {
                LogUtil.logError("收藏文章", s);

                try {
                    JsonHttpUtils.checkSuccess(s);
                    notifySuccess(4);
                } catch (Exception e) {
                    notifyFailure(4, e.getMessage());
                }

            }
        });
    }

    /**
     * Removes several collected articles in one request, reported with id 5. The ids array goes
     * into the map unconverted, hence Map<String, Object>, leaving its encoding to postJson.
     */
    public void removeCollects(int[] ids) {

        String tx = SignUtil.currentTimeSeconds();
        String nonce = "" + SignUtil.randomInt(100000);
        String sign = SignUtil.sign(tx, nonce);

        Map<String, Object> params = new HashMap<>();
        params.put("tx", tx);
        params.put("ext", nonce);
        params.put("ids", ids);
        params.put("sign", sign);
        HttpClient.postJson(true, "http://192.168.1.115:8309/article/api/collect/remove", params, new BodyCallback() {
            @Override
            public void onError(IOException e) {
                LogUtil.logError("删除收藏", e.getMessage());
                notifyFailure(5, "网络开小差了");
            }

            @Override
            public void onSuccess(String s) {
                LogUtil.logError("删除收藏", s);

                try {
                    JsonHttpUtils.checkSuccess(s);
                    notifySuccess(5);
                } catch (Exception e) {
                    notifyFailure(5, e.getMessage());
                }
            }
        });
    }

    /**
     * Loads one page of collected articles with the same reply shape and error handling as
     * loadArticles, but every result carries id 3.
     */
    public void loadCollects(int page, int limit) {

        Map<String, String> params = new HashMap<>();
        params.put("page", page + "");
        params.put("limit", limit + "");
        HttpClient.get(true, "http://192.168.1.115:8309/article/api/collect/getList", params, new ResponseCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.logError("收藏列表", e.getMessage());
                notifyFailure(3, "网络开小差了");
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.logError("收藏列表", response);

                try {
                    JSONObject json = new JSONObject(response);
                    if ("200".equals(json.getString("code"))) {
                        JSONObject data = new JSONObject(json.getString("data"));
                        List<NewsEntity> list = JsonHttpUtils.parseList(data.getString("data"), NewsEntity.class);
                        int count = data.getInt("count");
                        notifyListLoaded(3, list, count);
                    } else {
                        String msg = json.getString("message");
                        notifyFailure(3, msg);
                    }
                } catch (JSONException e) {
                    notifyFailure(3, e.getMessage());
                }
            }
        });
    }
}
