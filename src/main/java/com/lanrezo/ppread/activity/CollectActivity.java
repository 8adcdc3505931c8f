/*
 * Shows the user's collected news as a paged pull-to-refresh list and lets them open an item or
 * remove it after a confirmation dialog. Each request goes through ArticleApi, and its answer
 * comes back through onListLoaded, onFailure or onSuccess. Before each request, loadMode is set so
 * the callback knows whether to replace the list, end a refresh or append a page. pageIndex,
 * totalCount, reachedEnd and deleting are shared between the load-more listener and these
 * callbacks. After a removal, the next load-more re-fetches the page that the current item count
 * falls in, instead of the following page.
 */
package com.lanrezo.ppread.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrezo.baselibrary.view_pull.PullToRefreshLayout;
import com.lanrezo.baselibrary.view_pull.PullableListView;
import com.lanrezo.ppread.R;
import com.lanrezo.ppread.adapter.CollectListAdapter;
import com.lanrezo.ppread.api.ArticleApi;
import com.lanrezo.ppread.commom.act.BaseActivity;
import com.lanrezo.ppread.entity.NewsEntity;
import com.live.dialog.CustomDialog;
import com.live.utils.ToastUtil;

import java.util.List;

public class CollectActivity extends BaseActivity implements View.OnClickListener, ArticleApi.ArticleCallback {
    private ArticleApi presenter;
    private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    private View noDataView;
    private View errorView;
    private Button retryButton;
    private TextView noDataTip;
    private CollectListAdapter adapter;
    private int loadMode; // 0: normal, 1: refresh 2: load more
    /**
     * Last page that has been loaded; onListLoaded raises it only after a new page is appended,
     * outside delete mode.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    private int totalCount = 0;
    /**
     * Starts true, so load-more does nothing until a non-empty first load or refresh sets it
     * false.
     */
    private boolean reachedEnd = true;
    /**
     * Set by onSuccess after a removal; cleared when onListLoaded reaches its end.
     */
    private boolean deleting = false;
    /**
     * Entity confirmed in the dialog; onSuccess removes it from the adapter.
     */
    private NewsEntity pendingDelete;

    private void confirmDelete(final NewsEntity entity) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定要取消收藏此新闻吗？");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pendingDelete = entity;
                // The result arrives in onSuccess, which reads pendingDelete, so the field must be
                // set before this call.
                presenter.removeCollects(new int[]{entity.getId()});
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * isRead is not used; only the news id is passed to ReadActivity.
     */
    private void openNews(NewsEntity entity, boolean isRead) {
        Intent intent = new Intent(this, ReadActivity.class);
        intent.putExtra("newsKey", entity.getId());
        startActivity(intent);
    }

    private void showList(){
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }
    private void showNoData(){
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }
    private void showError(){
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public void initList() {
        adapter = new CollectListAdapter(this, new CollectListAdapter.CollectActionListener() {
            @Override
            public void onDelete(final NewsEntity entity) {
                confirmDelete(entity);
            }

            @Override
            public void onCheckChanged(final NewsEntity entity, boolean isChecked) {
                // A check change on a row opens that news item.
                openNews(entity, isChecked);
            }
            @Override
            public void onTop(final NewsEntity entity) {
            }
        });
        listView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A refresh starts again from page 1, and onListLoaded replaces the items.
                loadMode = 1;
                pageIndex = 1;
                presenter.loadCollects(pageIndex, pageSize);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Page count rounded up; for example, totalCount 23 with pageSize 10 gives 2 + 1 =
                // 3 pages.
                int totalPage = totalCount / pageSize + (totalCount % pageSize == 0 ? 0 : 1);
                if (!reachedEnd) {
                    if (deleting) {
                        // 到底了删除数据刷新列表
                        pageIndex = adapter.getCount() / pageSize + 1;
                        loadMode = 2;
                        presenter.loadCollects(pageIndex , pageSize);
                        return;
                    } else {
                        // Requests pageIndex + 1 without changing pageIndex; onListLoaded
                        // increments it once the page arrives.
                        if (pageIndex < totalPage) {
                            loadMode = 2;
                            presenter.loadCollects(pageIndex + 1, pageSize);
                            return;
                        }
                    }
                }
                // Reached when reachedEnd is true, or when not deleting and already on the last
                // page; ends the gesture with the same status 1 used for failures.
                pullToRefreshLayout.loadMoreFinish(1);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_try_again) {
            // Request code 100 is matched in onActivityResult, which reloads from page 1 on
            // return.
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 100);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_activity_collect);

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.collect_list_refresh_view);
        listView = (PullableListView) findViewById(R.id.lv_collect_list);
        noDataView = findViewById(R.id.collect_nodata_view);
        errorView = findViewById(R.id.collect_error_view);
        retryButton = (Button) findViewById(R.id.bt_try_again);
        noDataTip = (TextView) findViewById(R.id.tx_no_data_tip);

        retryButton.setOnClickListener(this);

        presenter = new ArticleApi(this);

        noDataTip.setText("暂无数据");

        initList();

        loadMode = 0;
        pageIndex = 1;
        presenter.loadCollects(pageIndex, pageSize);
    }

    @Override
    public void onDestroy() {
        // Detaches this activity from the presenter and the adapter before teardown.
        presenter.setCallback(null);
        adapter.setListener(null);
        super.onDestroy();
    }

    @Override
    public void onFailure(int requestCode, String message) {
        switch (requestCode) {
            // For request code 3, a refresh or load-more failure only ends the gesture; in mode 0,
            // showError runs and control falls through to case 5, so the message is also toasted.
            case 3:
                if (loadMode == 1) {
                    refreshLayout.refreshFinish(1);
                    return;
                } else if (loadMode == 2) {
                    refreshLayout.loadMoreFinish(1);
                    return;
                } else {
                    showError();
                }
            case 5:
                ToastUtil.show(this, message);
                return;
            default:
                return;
        }
    }

    @Override
    public void onListLoaded(int requestCode, List<NewsEntity> list, int total) {
        // The total is stored on every load and feeds the page count in onLoadMore.
        totalCount = total;
        switch (loadMode) {
            // A refresh ends the gesture, then falls through to case 0, so it replaces the items
            // just like the first load.
            case 1:
                refreshLayout.refreshFinish(0);
            case 0:
                adapter.setItems(list);
                if (list == null || list.size() == 0) {
                    reachedEnd = true;
                    showNoData();
                } else {
                    reachedEnd = false;
                    showList();
                }
                break;
            case 2:
                if (list == null || list.size() == 0) {
                    reachedEnd = true;
                    refreshLayout.loadMoreFinish(1);
                    break;
                }
                // In delete mode the re-fetched page is appended without moving pageIndex or
                // checking for repeats.
                if (!deleting) {
                    if (adapter.getCount() != 0) {
                        NewsEntity lastNewData = list.get(list.size() - 1);
                        NewsEntity lastOldData = (NewsEntity) adapter.getItem(adapter.getCount() - 1);
                        // If the new page ends with the same id as the current list, the server
                        // returned nothing new: the list is marked as ended and the page is
                        // dropped.
                        if (lastNewData.getId().equals(lastOldData.getId())) {
                            reachedEnd = true;
                            refreshLayout.loadMoreFinish(1);
                            return;
                        }
                    }
                    reachedEnd = false;
                    pageIndex++;
                }
                adapter.addItems(list);
                refreshLayout.loadMoreFinish(0);
                break;
        }
        // Skipped by the early return above, but that branch runs only when deleting is already
        // false.
        deleting = false;
    }

    @Override
    public void onSuccess(int requestCode) {
        ToastUtil.show(this, "删除成功");
        // Makes the next load-more re-fetch the current page rather than the next one; requestCode
        // is not checked.
        deleting = true;
        adapter.removeItem(pendingDelete);
        // 如果删除完了 全部数据 显示无数据提示
        if (adapter.getCount() == 0) showNoData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from page 1 on return from settings, whatever resultCode is.
        if (requestCode == 100) {
            loadMode = 0;
            pageIndex = 1;
            presenter.loadCollects(pageIndex, pageSize);
        }
    }
}
