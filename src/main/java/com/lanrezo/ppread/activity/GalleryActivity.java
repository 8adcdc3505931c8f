/*
 * Shows the user's picked images in a paged grid with pull-to-refresh, an edit mode for
 * multi-select deletion, and a full-screen preview that animates out from the tapped thumbnail.
 * Loads and deletes go through PickImageApi, and answers come back through onLoaded, onDeleted and
 * onFailure. loadMode, set before each load, decides whether onLoaded replaces the grid, ends a
 * refresh or appends a page. Every onLoaded call leaves edit mode, and a successful delete reloads
 * page 1, so the grid and the selection are rebuilt together. While the preview is open, the back
 * key and a tap on the photo close it before anything else.
 */
package com.lanrezo.ppread.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.library.Info;
import com.bm.library.PhotoView;
import com.squareup.picasso.Picasso;
import com.lanrezo.baselibrary.view_pull.PullToRefreshLayout;
import com.lanrezo.baselibrary.view_pull.PullableGridView;
import com.lanrezo.ppread.R;
import com.lanrezo.ppread.adapter.GalleryAdapter;
import com.lanrezo.ppread.api.PickImageApi;
import com.lanrezo.ppread.commom.act.BaseActivity;
import com.lanrezo.ppread.entity.ImageEntity;
import com.live.dialog.CustomDialog;
import com.live.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity implements PickImageApi.PickImageCallback {
    private PickImageApi pickImageApi;
    private TextView titleView;
    private TextView editButton;
    private PullToRefreshLayout refreshLayout;
    private PullableGridView gridView;
    private TextView selectAllButton;
    private TextView deleteButton;
    private View noDataView;
    private View errorView;
    private Button retryButton;
    private TextView noDataTip;
    private GalleryAdapter gridAdapter;
    /**
     * True while the grid is in select mode; butOnClick uses it to choose enterEditMode or
     * exitEditMode.
     */
    private boolean editing = false;
    /**
     * True means the next press selects everything and the button reads
     * "全选"; false means everything is selected.
     */
    private boolean selectAllOnPress = true;
    private int loadMode; // 0: normal, 1: refresh 2: load more
    private int totalCount = 0;
    /**
     * Last page appended; onLoaded raises it only when a load-more returns items.
     */
    private int pageIndex = 1;
    private int pageSize = 18;
    /**
     * Container for the preview; it is visible only while a photo is shown, and onBackPressed
     * checks it.
     */
    private View parentView;
    private View overlay;
    private PhotoView photoView;
    /**
     * Both animations get a 300 ms duration in onCreate; when fadeOut ends, the overlay is hidden.
     */
    private AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
    private AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
    /**
     * Thumbnail geometry captured when the preview opens, reused to animate the photo back on
     * close.
     */
    private Info photoInfo;

    private void confirmDelete(final ArrayList<ImageEntity> images) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("提示");
        // The message includes the number of selected images.
        builder.setMessage("确定要删除" + images.size() + "张图片吗？");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ids keep the order of the selected list; the result arrives in onDeleted, or in
                // onFailure with request code 1.
                int[] imageIds = new int[images.size()];
                for (int i=0; i<images.size(); i++) {
                    imageIds[i] = images.get(i).getId();
                }
                pickImageApi.deletePickImages(imageIds);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        // The edit button is shown only with content; the no-data and error states hide it, so
        // edit mode cannot start without a grid.
        editButton.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showNoData() {
        refreshLayout.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    private void showError() {
        refreshLayout.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void exitEditMode() {
        // Pulling is enabled again because enterEditMode turns it off.
        gridView.setCanPullDown(true);
        gridView.setCanPullUp(true);
        selectAllButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        gridAdapter.setSelectMode(false);
        editButton.setText("编辑");
        editing = false;
    }

    private void enterEditMode() {
        // Pulling is disabled while selecting, so a refresh or load-more cannot replace the items
        // being selected.
        gridView.setCanPullDown(false);
        gridView.setCanPullUp(false);
        selectAllButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        gridAdapter.setSelectMode(true);
        editButton.setText("取消");
        // butOnClick calls this only when editing is false, so the toggle sets it to true.
        editing = !editing;
        // reset the select-all state
        if (!selectAllOnPress) {
            gridAdapter.setAllSelected(false);
            selectAllOnPress = true;
            selectAllButton.setText("全选");
        }
    }

    public void initList() {
        gridAdapter = new GalleryAdapter(this, new GalleryAdapter.ImageClickListener() {
            @Override
            public void onImageClick(PhotoView imageView, String imageUrl) {
                // The tapped view's geometry is passed on so the preview can grow from the
                // thumbnail.
                showPhoto(imageUrl, imageView.getInfo());
            }
        });
        gridView.setAdapter(gridAdapter);

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                loadMode = 1;
                pageIndex = 1;
                pickImageApi.loadPickImages(pageIndex, pageSize);
            }
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Page count rounded up; for example, 40 images with pageSize 18 give 2 + 1 = 3
                // pages. With totalCount 0 it is 0, so pageIndex 1 already counts as the end.
                int totalPage = totalCount / pageSize + (totalCount % pageSize == 0 ? 0 : 1);
                if (pageIndex >= totalPage) {
                    pullToRefreshLayout.loadMoreFinish(1);
                } else {
                    loadMode = 2;
                    pickImageApi.loadPickImages(pageIndex + 1, pageSize);
                }
            }
        });
    }

    @Override
    public void onDeleted(int requestCode) {
        ToastUtil.show(this, "删除成功");
        loadMode = 0;
        pageIndex = 1;
        // After a delete, page 1 is reloaded in mode 0, so onLoaded replaces the grid and leaves
        // edit mode.
        pickImageApi.loadPickImages(pageIndex, pageSize);
    }

    @Override
    public void onFailure(int requestCode, String errorMessage) {
        switch (requestCode) {
            // For request code 0, a pull failure only ends the gesture; in mode 0, edit mode is
            // left, the error view is shown and the message is toasted.
            case 0:
                if (loadMode == 1) {
                    refreshLayout.refreshFinish(1);
                } else if (loadMode == 2) {
                    refreshLayout.loadMoreFinish(1);
                } else {
                    exitEditMode();
                    showError();
                    ToastUtil.show(this, errorMessage);
                }
                break;
            case 1:
                ToastUtil.show(this, "删除失败");
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaded(int requestCode, List<ImageEntity> list, int total) {
        // Runs for every load result, including an empty load-more, so any selection is cleared.
        exitEditMode();
        totalCount = total;
        switch (loadMode) {
            // Modes 0 and 1 break out to replace the grid below; mode 2 returns after appending,
            // so the visible state is not changed.
            case 0:
                break;
            case 1:
                refreshLayout.refreshFinish(0);
                break;
            case 2:
                if (list == null || list.size() == 0) {
                    refreshLayout.loadMoreFinish(1);
                    return;
                }
                // pageIndex moves only when the requested page actually returned items.
                pageIndex++;
                gridAdapter.addImages(list);
                refreshLayout.loadMoreFinish(0);
                return;
            default:
                return;
        }
        gridAdapter.setImages(list);
        if (list == null || list.size() == 0) {
            showNoData();
        } else {
            showContent();
        }
    }

    public void showPhoto(String imageUrl, Info info) {
        // Picasso fills the preview; the background colour is used while loading and on error.
        Picasso.with(this).load(imageUrl).error(R.color.whole_bg).placeholder(R.color.whole_bg).into(photoView);
        photoInfo = info;
        overlay.startAnimation(fadeIn);
        overlay.setVisibility(View.VISIBLE);
        parentView.setVisibility(View.VISIBLE);
        // The photo animates from the stored thumbnail geometry to its full-screen position.
        photoView.animaFrom(photoInfo);
    }

    /**
     * Dispatches clicks by view id for the back, edit, select-all, delete and retry buttons.
     */
    public void butOnClick(View v) {
        if (v.getId() == R.id.im_back) {
            finish();
        } else if (v.getId() == R.id.tx_right) {
            if (editing) {
                exitEditMode();
            } else {
                enterEditMode();
            }
        } else if (v.getId() == R.id.bt_select) {
            // Select-all toggles between selecting every image and clearing the selection, and the
            // button label shows the next action.
            if (selectAllOnPress) {
                gridAdapter.setAllSelected(true);
                selectAllOnPress = false;
                selectAllButton.setText("取消");
            } else {
                gridAdapter.setAllSelected(false);
                selectAllOnPress = true;
                selectAllButton.setText("全选");
            }
        } else if (v.getId() == R.id.bt_delete) {
            ArrayList<ImageEntity> selecteds = gridAdapter.getSelectedImages();
            // An empty selection shows a hint instead of opening the dialog.
            if (selecteds == null || selecteds.size() == 0) {
                ToastUtil.show(getApplicationContext(), "请选择要删除的内容");
            } else {
                confirmDelete(selecteds);
            }
        } else if (v.getId() == R.id.bt_try_again) {
            // Request code 100 is matched in onActivityResult, which reloads from page 1.
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from page 1 on return from settings, whatever resultCode is.
        if (requestCode == 100) {
            loadMode = 0;
            pageIndex = 1;
            pickImageApi.loadPickImages(pageIndex, pageSize);
        }
    }

    @Override
    public void onBackPressed() {
        // While the preview is open, back closes it instead of finishing the activity.
        if (parentView.getVisibility() == View.VISIBLE) {
            overlay.startAnimation(fadeOut);
            photoView.animaTo(photoInfo, new Runnable() {
                @Override
                public void run() {
                    // The container is hidden only after the shrink animation ends, so the photo
                    // stays visible while it moves back.
                    parentView.setVisibility(View.GONE);
                }
            });
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_activity_gallery);

        pickImageApi = new PickImageApi(this);

        titleView = (TextView) findViewById(R.id.tx_title);
        editButton = (TextView) findViewById(R.id.tx_right);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.gallery_refresh_view);
        gridView = (PullableGridView) findViewById(R.id.gallery);
        selectAllButton = (TextView) findViewById(R.id.bt_select);
        deleteButton = (TextView) findViewById(R.id.bt_delete);
        noDataView = findViewById(R.id.gallery_nodata_view);
        errorView = findViewById(R.id.gallery_error_view);
        retryButton = (Button) findViewById(R.id.bt_try_again);
        noDataTip = (TextView) findViewById(R.id.tx_no_data_tip);

        titleView.setText("操截");
        editButton.setText("编辑");
        noDataTip.setText("暂无图片数据");

        initList();

        parentView = findViewById(R.id.parent);
        overlay = findViewById(R.id.bg);
        photoView = (PhotoView) findViewById(R.id.img);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        fadeIn.setDuration(300);
        fadeOut.setDuration(300);
        // Once fadeOut ends, the overlay becomes invisible, because its alpha animation does not
        // keep its final state.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                overlay.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        photoView.enable();
        // A tap on the photo closes the preview the same way the back key does.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlay.startAnimation(fadeOut);
                photoView.animaTo(photoInfo, new Runnable() {
                    @Override
                    public void run() {
                        parentView.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Raised above the grid so the preview draws on top of it.
        parentView.bringToFront();

        // The first load uses mode 0, so onLoaded replaces the grid and chooses between content
        // and no-data.
        loadMode = 0;
        pageIndex = 1;
        pickImageApi.loadPickImages(pageIndex, pageSize);
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter and the API from this activity before teardown.
        gridAdapter.setListener(null);
        pickImageApi.setCallback(null);
        super.onDestroy();
    }
}
