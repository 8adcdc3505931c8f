/*
 * Lets the user publish a news item or upload pictures. The title and text come from two edit
 * fields, and the pictures from a grid backed by ImageAddAdapter, whose taps, moves and removals
 * call back here. Picked pictures are copied into the cache folder and listed by path. Publishing
 * turns those paths into files and hands them to PostPresenter, whose onSuccess or onFailure hides
 * the loading view. The images list is the one record of the selection, and each change to it is
 * followed by setImages so the grid shows it.
 */
package com.lanrezo.ppread.activity;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanrezo.ppread.R;
import com.lanrezo.ppread.adapter.ImageAddAdapter;
import com.lanrezo.ppread.api.PostPresenter;
import com.lanrezo.ppread.commom.act.BaseActivity;
import com.live.utils.ToastUtil;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @describe 发布新闻界面：标题、正文和最多九张图片
 */
public class UpdateActivity extends BaseActivity implements ImageAddAdapter.ImageAddListener, PostPresenter.UploadCallback {

    private static final int PICK_IMAGE = 1;

    private EditText titleEdit;
    private EditText contentEdit;
    private ImageAddAdapter imageAdapter;
    private List<ImageItem> images = new ArrayList<>();
    private PostPresenter postPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_activity_update);

        ((TextView) findViewById(R.id.tx_title)).setText("发布新闻");
        ((TextView) findViewById(R.id.tx_right)).setText("发布");
        titleEdit = (EditText) findViewById(R.id.et_update_title);
        contentEdit = (EditText) findViewById(R.id.et_update_content);

        imageAdapter = new ImageAddAdapter(this, this);
        imageAdapter.setImages(images);
        ((GridView) findViewById(R.id.gv_update_images)).setAdapter(imageAdapter);

        postPresenter = new PostPresenter(this);
    }

    @Override
    protected void onDestroy() {
        // The presenter and the adapter were both given this activity as listener; both listeners
        // are cleared as the activity is destroyed.
        postPresenter.setListener(null);
        imageAdapter.setListener(null);
        super.onDestroy();
    }

    public void butOnClick(View v) {
        if (v.getId() == R.id.im_back) {
            finish();
        } else if (v.getId() == R.id.tx_right) {
            send();
        }
    }

    /**
     * A title makes a news (with its text and images); images alone go to the gallery.
     */
    private void send() {
        String title = titleEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        // Files follow the grid order, so reordering the grid changes the order in which they
        // reach the presenter.
        List<File> files = new ArrayList<>();
        for (ImageItem item : images) {
            files.add(new File(item.path));
        }
        // Without a title, any text, or no images at all, gets a request for a title. No title, no
        // text and some images uploads only the images. With a title, the article is sent even
        // with empty text and no images.
        if (TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(content) || files.isEmpty()) {
                ToastUtil.show(this, "请输入标题");
                return;
            }
            // The loading view stays up until the presenter answers through onSuccess or
            // onFailure.
            showLoading();
            postPresenter.uploadImages(files);
        } else {
            showLoading();
            postPresenter.uploadArticle(title, content, files);
        }
    }

    @Override
    public void onItemClick(int position) {
        // -1 is the add cell, shown only below the limit.
        if (position == -1) {
            // The picker may ignore the request for multiple selection and return one picture;
            // onActivityResult reads both forms.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, PICK_IMAGE);
        }
    }

    @Override
    public void onItemMove(int dragPosition, int dropPostition) {
        // remove returns the dragged item, and add puts it at the drop index of the shortened
        // list, so [A,B,C] dragged from 0 to 2 gives [B,C,A].
        images.add(dropPostition, images.remove(dragPosition));
        imageAdapter.setImages(images);
    }

    @Override
    public void onItemRemove(int position) {
        images.remove(position);
        imageAdapter.setImages(images);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick and a result without data are ignored.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multiple pick arrives as ClipData, while a single pick may come only through getData.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            // The count is checked before each copy: with a limit of 9 and 7 images, only the
            // first two of five picked pictures are added, and the rest are dropped without
            // notice.
            if (images.size() >= imageAdapter.getMaxCount()) {
                break;
            }
            ImageItem item = new ImageItem();
            item.path = copyToCache(uri);
            // A failed copy shows a toast for that picture, and the loop goes on with the rest.
            if (item.path == null) {
                ToastUtil.show(this, "图片读取失败");
            } else {
                images.add(item);
            }
        }
        imageAdapter.setImages(images);
    }

    /**
     * The picker hands out content URIs: the picture is copied to a file to be uploaded.
     */
    private String copyToCache(Uri uri) {
        // The name joins the time with the current count, so successful copies in one batch get
        // different names even within the same millisecond.
        File file = new File(getCacheDir(), "pick_" + System.currentTimeMillis() + "_" + images.size() + ".jpg");
        // Both streams close on leaving the block; a URI that cannot be opened or a file that
        // cannot be written ends in the catch and returns null.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onSuccess(int type) {
        // Success closes the screen with RESULT_OK for the activity that started it.
        hideLoading();
        ToastUtil.show(this, "发布成功");
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFailure(int type, String message) {
        // On failure the screen and its inputs stay, so the user can send again; the message is
        // shown as the presenter gives it.
        hideLoading();
        ToastUtil.show(this, message);
    }
}
