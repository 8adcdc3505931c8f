/*
 * Shows a paged, pull-to-refresh list of articles fetched through ArticleApi, with read ids
 * tracked in ReadNewsDao and drawn by NewsListAdapter. Each request sets loadMode first, and the
 * shared callbacks use it to decide whether a result replaces the list, ends a refresh or is
 * appended as the next page. pageIndex, totalCount, noMoreData and needsReload carry paging state
 * between onLoadMore and onListLoaded. A background thread purges read records older than 30 days,
 * imports ids from a file on external storage and pushes the resulting id string to the adapter on
 * the UI thread.
 */
package com.lanrezo.ppread.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrezo.baselibrary.utils.PermissionUtils;
import com.lanrezo.baselibrary.utils.TimeUtils;
import com.lanrezo.baselibrary.view_pull.PullToRefreshLayout;
import com.lanrezo.baselibrary.view_pull.PullableListView;
import com.lanrezo.ppread.R;
import com.lanrezo.ppread.adapter.NewsListAdapter;
import com.lanrezo.ppread.api.ArticleApi;
import com.lanrezo.ppread.commom.act.BaseActivity;
import com.lanrezo.ppread.db.ReadNewsDao;
import com.lanrezo.ppread.entity.NewsEntity;
import com.lanrezo.ppread.entity.ReadNews;
import com.lanrezo.ppread.util.FileUtils;
import com.lanrezo.ppread.util.PrefsUtil;
import com.live.dialog.CustomDialog;
import com.live.utils.LogUtil;
import com.live.utils.ToastUtil;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener, ArticleApi
        .ArticleCallback {

    private static final int REQUEST_WRITE_STORAGE = 0;

    /**
     * Total article count from the last list response, used to work out the page count in
     * onLoadMore.
     */
    private int totalCount = 0;

    /**
     * 0 for a first or full reload, 1 for pull-to-refresh, 2 for load-more; it is set before each
     * loadArticles call and read by onListLoaded and onFailure.
     */
    private int loadMode;

    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Starts true, so load-more is refused until the first non-empty page arrives.
     */
    private boolean noMoreData = true;
    /**
     * Set after a delete, because removing an item shifts the server's page boundaries and the
     * next load-more must re-derive its page from what is shown.
     */
    private boolean needsReload = false;

    private RelativeLayout titleBar;
    private ImageView backView;
    private TextView collectView;
    private Button addNewsButton;

    private PullToRefreshLayout refreshLayout;
    private PullableListView newsListView;
    private Button galleryButton;

    private View noDataView;
    private View errorView;
    private Button retryButton;
    private TextView noDataTipView;

    private NewsListAdapter newsAdapter;
    private NewsEntity selectedNews;
    private ArticleApi newsPresenter;
    private ReadNewsDao newsDatabase;

    private void confirmDelete(final NewsEntity news) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);

        builder.setTitle("提示");
        builder.setMessage("确定要删除此新闻吗？");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Remembered so that onSuccess for action 1 knows which item to remove from the
                // adapter and the read table.
                selectedNews = news;
                newsPresenter.deleteArticle(news.getId());
            }
        });

        // The dialog can only be closed with one of its two buttons.
        builder.setCancelable(false);

        builder.show();

    }

    private void openNews(NewsEntity news, boolean isRead) {
        // Only an unread item gets a record; it is stored with the article's parsed creation time
        // rather than the current time, and the adapter's id string is refreshed so the item shows
        // as read.
        if (!isRead) {
            newsDatabase.insert(new ReadNews(news.getId(), TimeUtils.parseTime(news
                    .getCreateTime())));

            String newsIds = newsDatabase.queryNewsIds("SELECT * FROM readNews", null);
            newsAdapter.setSelectedIds(newsIds);
        }

        Intent intent = new Intent(this, ReadActivity.class);
        intent.putExtra("newsKey", news.getId());

        startActivity(intent);
    }

    private void deleteOldReadRecords() {
        // Cutoff is 30 days before now, passed to the DAO as a formatted date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUtils.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        //删除这个日期之前的记录
        newsDatabase.deleteOlderThan(TimeUtils.formatDate(calendar.getTimeInMillis()));

        LogUtil.logError("MainActivity", "----------------------30天前日期是：" + TimeUtils.formatDate(calendar
                .getTimeInMillis()));
    }

    /**
     * Expects a comma-led list such as ",3,7,": dropping the first character gives "3,7,", and
     * split discards the trailing empty part, giving ids 3 and 7. Each id is stored with the
     * current time, and the file is deleted only after the insert. A non-numeric part makes
     * Integer.parseInt throw NumberFormatException, so nothing is inserted and the file stays.
     */
    private void importReadIdsFromFile() {
        String path = Environment.getExternalStorageDirectory().toString() + File.separator +
                "com.lanrezo.ppread" + File.separator + "newsid.txt";
        String ids = FileUtils.readFile(path);
        if (!TextUtils.isEmpty(ids) && !",".equals(ids)) {
            ids = ids.substring(1);
            String[] idArray = ids.split(",");
            List<ReadNews> readNewses = new LinkedList<>();
            long now = TimeUtils.currentTimeMillis();

            for (String id : idArray) {
                readNewses.add(new ReadNews(Integer.parseInt(id), now));
            }

            newsDatabase.insertAll(readNewses);

            FileUtils.deleteFile(path);
        }
    }

    private void showListView() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showNoDataView() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    private void showErrorView() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void openCollect() {
        Intent intent = new Intent(this, CollectActivity.class);

        startActivityForResult(intent, 1);
    }

    private void openUpdate() {
        Intent intent = new Intent(this, UpdateActivity.class);

        startActivityForResult(intent, 0);
    }

    private void openGallery() {
        Intent intent = new Intent(this, GalleryActivity.class);

        startActivity(intent);
    }


    @Override
    public void onSuccess(int action) {
        switch (action) {
            case 1:
                ToastUtil.show(this, "删除成功");
                needsReload = true;
                //如果这个删除的新闻是已读的则删除已读的记录
                String ids = newsDatabase.queryNewsIds("SELECT * FROM readNews", null);
                // The lookup relies on the id string wrapping every id in commas, so id 3 does not
                // match inside 13.
                if (ids.contains("," + selectedNews.getId() + ",")) {
                    newsDatabase.deleteByNewsId(selectedNews.getId());
                }
                newsAdapter.removeItem(selectedNews);

                break;
            case 2:
                loadMode = 0;
                pageIndex = 1;
                newsPresenter.loadArticles(pageIndex, pageSize);
                break;
            case 4:
                ToastUtil.show(this, "收藏成功");
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int action, String msg) {
        switch (action) {
            // Action 0 is a list load: a failed refresh or load-more only ends its spinner and
            // leaves the current list, while a failed first load switches to the error view.
            case 0:
                if (loadMode == 1) {
                    refreshLayout.refreshFinish(1);
                } else if (loadMode == 2) {
                    refreshLayout.loadMoreFinish(1);
                } else {
                    showErrorView();
                    ToastUtil.show(this, msg);
                }

                break;
            case 1:
                ToastUtil.show(this, "删除失败");
                break;
            case 2:
                ToastUtil.show(this, "置顶失败");
                break;
            case 4:
                ToastUtil.show(this, msg);
                break;
            default:
                break;
        }
    }

    @Override
    public void onListLoaded(int action, List<NewsEntity> news, int total) {
        totalCount = total;

        // Mode 1 falls through to mode 0, so a refresh replaces the whole list exactly as a first
        // load does, and an empty result shows the no-data view.
        switch (loadMode) {
            case 1:
                refreshLayout.refreshFinish(0);
                //刷新完成后与首次加载一样更新列表
            case 0:
                newsAdapter.setItems(news);
                if (news == null || news.size() == 0) {
                    noMoreData = true;
                    showNoDataView();
                } else {
                    noMoreData = false;
                    showListView();

                }

                break;
            case 2:
                if (news == null || news.size() == 0) {
                    noMoreData = true;
                    refreshLayout.loadMoreFinish(1);
                } else {
                    // After a delete the page number was already recomputed in onLoadMore, so it
                    // is not advanced here and the duplicate check is skipped.
                    if (!needsReload) {
                        if (newsAdapter.getCount() != 0) {
                            NewsEntity lastLoaded = news.get(news.size() - 1);
                            NewsEntity lastShown = (NewsEntity) newsAdapter.getItem(newsAdapter
                                    .getCount() - 1);
                            // If the new page ends with the same item the list already ends with,
                            // the server has repeated the last page, so paging stops. The early
                            // return skips the reset at the end, which does no harm because
                            // needsReload is already false on this path.
                            if (lastLoaded.getId().equals(lastShown.getId())) {
                                noMoreData = true;
                                refreshLayout.loadMoreFinish(1);
                                return;
                            }
                        }

                        noMoreData = false;
                        // pageIndex only moves forward after a page has arrived, so a failed
                        // load-more retries the same page next time.
                        pageIndex += 1;
                    }

                    newsAdapter.addItems(news);
                    refreshLayout.loadMoreFinish(0);
                }

                break;
            default:
                break;
        }

        // Any completed list load clears the post-delete state.
        needsReload = false;

    }


    public void setupList() {
        newsAdapter = new NewsListAdapter(this, new NewsListAdapter.NewsActionListener() {

            @Override
            public void onDelete(NewsEntity news) {
                confirmDelete(news);
            }

            @Override
            public void onCheckChanged(NewsEntity news, boolean isChecked) {
                openNews(news, isChecked);
            }

            @Override
            public void onTop(NewsEntity news) {
                //收藏新闻，即置顶新闻
                newsPresenter.addCollect(news.getId());
            }
        });

        newsListView.setAdapter(newsAdapter);

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                loadMode = 1;
                pageIndex = 1;
                newsPresenter.loadArticles(pageIndex, pageSize);

            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Rounds up: a total of 25 with pages of 10 gives 2 + 1 = 3 pages.
                int totalPages = (totalCount / pageSize) + (totalCount % pageSize == 0 ? 0 : 1);
                //上拉加载更多
                if (!noMoreData) {
                    if (needsReload) {
                        // Restarts from the page holding the first item not yet shown: 19 items
                        // left after a delete gives 19 / 10 + 1 = page 2.
                        pageIndex = (newsAdapter.getCount() / pageSize) + 1;
                        loadMode = 2;
                        newsPresenter.loadArticles(pageIndex, pageSize);
                    } else {
                        // Normal paging asks for the page after pageIndex; at or past the last
                        // page the spinner just ends.
                        if (pageIndex < totalPages) {
                            loadMode = 2;
                            newsPresenter.loadArticles(pageIndex + 1, pageSize);
                        } else {
                            pullToRefreshLayout.loadMoreFinish(1);
                        }
                    }

                } else {
                    pullToRefreshLayout.loadMoreFinish(1);
                }

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0://新闻编辑或增加
            case 1://收藏
                // Edit and collect screens trigger a reload only when they report RESULT_OK.
                if (resultCode == RESULT_OK) {
                    loadMode = 0;
                    pageIndex = 1;
                    newsPresenter.loadArticles(pageIndex, pageSize);
                }

                break;
            // The settings screen sets no result, so returning from it always reloads the first
            // page.
            case 100://从系统设置返回
                loadMode = 0;
                pageIndex = 1;
                newsPresenter.loadArticles(pageIndex, pageSize);
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.im_main_back) {
            finish();
        } else if (v.getId() == R.id.tx_main_collect) {
            openCollect();
        } else if (v.getId() == R.id.bt_add_news) {
            openUpdate();
        } else if (v.getId() == R.id.bt_to_gallery) {
            openGallery();
        } else if (v.getId() == R.id.bt_try_again) {
            // The retry button opens the system settings, and the list reloads when the user comes
            // back through onActivityResult.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.read_activity_main);

        // The presenter and DAO must exist before setupList and the background thread, which both
        // use them.
        newsPresenter = new ArticleApi(this);
        PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_WRITE_STORAGE);

        newsDatabase = new ReadNewsDao(this);

        titleBar = (RelativeLayout) findViewById(R.id.main_titlebar);
        backView = (ImageView) findViewById(R.id.im_main_back);
        collectView = (TextView) findViewById(R.id.tx_main_collect);
        addNewsButton = (Button) findViewById(R.id.bt_add_news);

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.news_list_refresh_view);
        newsListView = (PullableListView) findViewById(R.id.lv_news_name);
        galleryButton = (Button) findViewById(R.id.bt_to_gallery);

        noDataView = findViewById(R.id.main_nodata_view);
        errorView = findViewById(R.id.main_error_view);
        retryButton = (Button) findViewById(R.id.bt_try_again);
        noDataTipView = (TextView) findViewById(R.id.tx_no_data_tip);

        backView.setOnClickListener(this);
        collectView.setOnClickListener(this);
        addNewsButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        noDataTipView.setText("暂无数据，点击右上角创建一个吧");

        galleryButton.setVisibility(View.GONE);

        // The adapter has to be created here, before the background thread starts, because the
        // thread's UI callback writes the read ids into it.
        setupList();

        // The add button is only made visible for a stored userType of "1".
        if ("1".equals(PrefsUtil.getStringOrEmpty(this, "userType"))) {
            addNewsButton.setVisibility(View.VISIBLE);
        }

        // Database and file work run off the UI thread, in parallel with the first page request
        // below; only the adapter update is posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //删除30天前的已读记录
                deleteOldReadRecords();
                //从SD卡中读取已读的新闻记录并加入到数据库
                importReadIdsFromFile();

                //查询数据库中的已读记录并回调通知界面
                final String newsIds = newsDatabase.queryNewsIds("SELECT * FROM readNews", null);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newsAdapter.setSelectedIds(newsIds);
                    }
                });
            }
        }).start();

        loadMode = 0;
        pageIndex = 1;
        newsPresenter.loadArticles(pageIndex, pageSize);
    }

    @Override
    public void onDestroy() {
        // Clearing the listener and callback keeps late adapter events and network responses from
        // reaching this activity once it is destroyed.
        newsAdapter.setListener(null);
        newsPresenter.setCallback(null);

        newsDatabase.close();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // Once write access is granted, the file import runs again without the purge, so
                // ids in the file are picked up even if the first attempt could not read it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //从SD卡中读取已读的新闻记录并加入到数据库
                            importReadIdsFromFile();
                            //查询数据库中的已读记录并回调通知界面
                            final String newsIds = newsDatabase.queryNewsIds("SELECT * FROM " +
                                    "readNews", null);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    newsAdapter.setSelectedIds(newsIds);
                                }
                            });
                        }
                    }).start();

                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
