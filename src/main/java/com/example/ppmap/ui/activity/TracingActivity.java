/*
 * Shows a paged grid of notice photos that supports pull-to-refresh and load-more, and opens a
 * detail pager for the photo that was tapped. loadFirstPage and the load-more listener post the
 * same search request with different page numbers, and both write into one shared URL list that
 * the grid adapter reads. A tap on a photo requests page 1 again, this time sized to the number of
 * items already loaded. It then parses six parallel fields for each notice into the static
 * TracingImagesBean holders and only after that starts TracingPagerActivity with type 1 and the
 * tapped position.
 */
package com.example.ppmap.ui.activity;

import okhttp3.Call;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.ppmap.R;
import com.example.ppmap.http.RequestHelper;
import com.example.ppmap.http.SessionCallback;
import com.example.ppmap.util.ClickFilter;
import com.example.ppmap.util.JsonUtil;
import com.example.ppmap.ui.mode.TracingImagesBean;
import com.example.ppmap.ui.mode.TraingMainMode;
import com.lanrezo.baselibrary.view_pull.PullToRefreshLayout;
import com.live.common.act.BaseActivity;
import com.live.utils.JsonHttpUtils;
import com.live.utils.LogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracingActivity extends BaseActivity {
    private String logTag = "TracingActivity:";
    protected GridView gridView;
    /**
     * The adapter keeps a reference to this same list object, so code that clears or appends here
     * must then call setData so the grid redraws.
     */
    private LinkedList<String> imageUrls = new LinkedList<String>();
    private TracingImageAdapter adapter;
    /**
     * The last page that loaded successfully. loadFirstPage resets it to 1, and it rises only when
     * a load-more succeeds, so a failed load-more retries the same next page.
     */
    private int pageIndex = 1;
    private PullToRefreshLayout refreshLayout;

    /**
     * Type 1 makes the pager read its details from TracingImagesBean, and position selects the
     * page it opens first.
     */
    private void openPager(int position) {
        Intent intent = new Intent(TracingActivity.this, TracingPagerActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * Reloads page 1 with 21 items and replaces the whole list. The same method serves the first
     * load, pull-to-refresh and onRestart.
     */
    private void loadFirstPage() {
        // Resetting the counter here means the next load-more asks for page 2.
        pageIndex = 1;
        Map<String, String> param = new HashMap<>();
        param.put("pager", "1");
        param.put("limit", "21");
        RequestHelper.postForm(true, "http://www.server.example:8080/service/api/v1/search/showPage", param, new SessionCallback() {
            @Override
            public void onFailure(Call call, Exception e, int id) {
                // result code: 0 = succeeded, 1 = failed
                if (refreshLayout != null) {
                    refreshLayout.refreshFinish(1);
                }
                Toast.makeText(getApplicationContext(), "网络开小差了", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String response, int id) {
                LogUtil.logInfo(logTag, "获取grad数据 " + response);
                if (JsonUtil.isSuccess(response)) {
                    TraingMainMode traingMainMode = JsonHttpUtils.fromJson(response, TraingMainMode.class);
                    if (refreshLayout != null) {
                        refreshLayout.refreshFinish(0);
                    }
                    if (imageUrls != null) {
                        // Clearing before refilling keeps a refresh from appending the first page
                        // a second time onto the items already shown.
                        imageUrls.clear();
                        for (int i = 0; i < traingMainMode.getData().size(); i++) {
                            imageUrls.add(traingMainMode.getData().get(i).getPhoto());
                        }
                        adapter.setData(imageUrls);
                    }
                } else {
                    if (refreshLayout != null) {
                        refreshLayout.refreshFinish(1);
                    }
                    Toast.makeText(getApplicationContext(), "暂无寻人启事", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_tracing);

        gridView = (GridView) findViewById(R.id.gridview);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        adapter = new TracingImageAdapter();
        // The adapter is bound to the still-empty list, so the grid is valid before the
        // asynchronous first-page reply arrives.
        adapter.setData(imageUrls);
        gridView.setAdapter(adapter);
        loadFirstPage();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A repeated tap that comes too soon is ignored, so it does not start a second
                // request and a second pager.
                if (ClickFilter.isFastClick()) {
                    return;
                }
                Map<String, String> param = new HashMap<>();
                param.put("pager", "1");
                // The limit is the number of photos currently shown. For example, after two pages
                // of 21 items it asks for 42 in one page, so the returned arrays can reach any
                // tapped position.
                param.put("limit", String.valueOf(imageUrls.size()));
                RequestHelper.postForm(true, "http://www.server.example:8080/service/api/v1/search/showPage", param, new SessionCallback() {
                    // These fields shadow the activity's imageUrls inside this callback, so the
                    // arrays built below never change the grid's list.
                    private String[] imageUrls, remarks,names,descriptions,rewards,phones;
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        Toast.makeText(getApplicationContext(), "网络开小差了", Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onSuccess(String response, int id) {
                        JSONObject jsonObject;
                        LogUtil.logInfo(logTag, "图片" + response);
                        try {
                            jsonObject = new JSONObject(response);
                            // Android's getString turns a JSON boolean true into "true", so the
                            // check passes whether the server sends a boolean or a string.
                            if (jsonObject.getString("success").equals("true")) {
                                JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                                // Six parallel arrays of equal length, where index i in every
                                // array describes the same notice.
                                imageUrls = new String[jsonArray.length()];
                                descriptions = new String[jsonArray.length()];
                                names = new String[jsonArray.length()];
                                rewards = new String[jsonArray.length()];
                                phones = new String[jsonArray.length()];
                                remarks = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = (JSONObject) jsonArray.get(i);
                                    imageUrls[i] = object.getString("photo");
                                    descriptions[i] = object.getString("findDetail");
                                    names[i] = object.getString("findName");
                                    rewards[i] = object.getString("reward");
                                    phones[i] = object.getString("contact");
                                    remarks[i] = object.getString("memo");
                                }
                                // The pager reads these static holders when it starts, so all six
                                // arrays must be stored before openPager is called.
                                TracingImagesBean.setImage(imageUrls);
                                TracingImagesBean.setName(names);
                                TracingImagesBean.setShuoMing(descriptions);
                                TracingImagesBean.setShangJin(rewards);
                                TracingImagesBean.setPhone(phones);
                                TracingImagesBean.setBeiZhu(remarks);
                                // The pager opens only on a success reply. Any other reply does
                                // nothing, with no toast.
                                openPager(position);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "网络开小差了", Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout layout) {
                loadFirstPage();
            }

            @Override
            public void onLoadMore(final PullToRefreshLayout layout) {
                Map<String, String> param = new HashMap<>();
                // Asks for the page after the last one that loaded. With pageIndex 1 this sends
                // "2", and on success pageIndex becomes 2, so the next request sends "3".
                param.put("pager", String.valueOf(pageIndex + 1));
                param.put("limit", "21");
                RequestHelper.postForm(true, "http://www.server.example:8080/service/api/v1/search/showPage", param, new SessionCallback() {
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        if (layout != null) {
                            layout.loadMoreFinish(1);
                        }
                    }

                    @Override
                    public void onSuccess(String response, int id) {
                        LogUtil.logInfo(logTag, "获取grad数据 " + response);
                        if (JsonUtil.isSuccess(response)) {
                            // The counter advances only on success, so a failed or empty load does
                            // not skip a page.
                            pageIndex++;
                            TraingMainMode traingMainMode = JsonHttpUtils.fromJson(response, TraingMainMode.class);
                            for (int i = 0; i < traingMainMode.getData().size(); i++) {
                                // New URLs are appended after the existing ones, not used to
                                // replace them.
                                imageUrls.add(traingMainMode.getData().get(i).getPhoto());
                            }
                            adapter.setData(imageUrls);
                            if (layout != null) {
                                layout.loadMoreFinish(0);
                            }
                        } else {
                            if (layout != null) {
                                layout.loadMoreFinish(1);
                            }
                            Toast.makeText(getApplicationContext(), "到底了！没有数据了！", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

    }

    /**
     * Handles clicks on the return, "my notices" and publish buttons by view id, and drops clicks
     * that come too fast.
     */
    public void butOnClick(View view) {
        if (ClickFilter.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.but_return:
                TracingActivity.this.finish();
                break;
            case R.id.but_my:
                startActivity(new Intent(getApplicationContext(),MyTracingReleaseActivity.class));
                break;
            case R.id.but_fabu:
                startActivity(new Intent(getApplicationContext(), TracingReleaseActivity.class));
                break;
            default:
                break;
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The first page is reloaded whenever the activity comes back after being stopped, for
        // example on return from the publish screens, so the grid shows current data.
        loadFirstPage();
    }

    /**
     * Grid adapter that holds a reference to the activity's URL list rather than its own copy.
     */
    public class TracingImageAdapter extends BaseAdapter {
        private LinkedList<String> data;

        public void setData(LinkedList<String> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data == null ? null : data.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads URLs straight from data, so no item object is needed here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Only newly inflated views get the placeholder background. Recycled views already
            // carry it.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
                view.setBackgroundResource(R.mipmap.pictures_no);
            } else {
                view = convertView;
            }
            // The cast requires the root of item_grid_image to be an ImageView. Glide loads the
            // new URL into a recycled view in place of its previous image.
            Glide.with(TracingActivity.this).load(data.get(position)).into((ImageView) view);
            return view;
        }
    }
}
