/*
 * Lets the user attach a cropped photo and fill in a missing-person form, then uploads both. The
 * photo comes from the camera or the gallery and always passes through a crop step. The crop
 * result is scaled down, written back to cropFile and shown, and only then is hasImage set. The
 * publish handler checks hasImage and every field in a fixed order, then sends cropFile with the
 * field map through RequestHelper.uploadFile. The upload callback either resets the form or
 * restores the button. The two temporary files in external storage are shared by all steps and are
 * deleted once the activity is destroyed.
 */
package com.example.ppmap.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.ppmap.R;
import com.example.ppmap.http.RequestHelper;
import com.example.ppmap.http.SessionCallback;
import com.example.ppmap.util.ClickFilter;
import com.example.ppmap.util.ImageUtils;
import com.example.ppmap.util.InputValidator;
import com.example.ppmap.util.PrefsUtil;
import com.live.common.act.BaseActivity;
import com.live.utils.LogUtil;
import com.lanrezo.baselibrary.utils.CropUtils;
import com.lanrezo.baselibrary.utils.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TracingReleaseActivity extends BaseActivity {

    private EditText nameInput;
    private EditText descriptionInput;
    private EditText rewardInput;
    private EditText phoneInput;
    private EditText remarkInput;
    private ImageView imageView;
    private Button choiceButton;
    private Button publishButton;
    private Button returnButton;

    /**
     * Full-size camera photo, written by the camera app through a FileProvider URI. It is deleted
     * after the crop result is decoded and again in onDestroy.
     */
    private File imageFile = new File(Environment.getExternalStorageDirectory(), "/image.jpg");
    /**
     * Holds the crop output, which is then overwritten with the scaled bitmap, so it is the file
     * that gets uploaded. It is deleted after a successful upload and in onDestroy.
     */
    private File cropFile = new File(Environment.getExternalStorageDirectory(), "/crop.jpg");

    /**
     * Set to true only after a scaled photo has been saved to cropFile. Publishing is refused
     * while it is false, and it is cleared again after a successful upload.
     */
    private boolean hasImage = false;

    /**
     * Item index 0 starts the camera with request code 0 and index 1 starts the gallery with
     * request code 1. Both results come back through onActivityResult, which carries the flow on.
     */
    public void showImageSourceDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("图片来源");
        builder.setNegativeButton("取消", null);
        builder.setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        dialogInterface.dismiss();
                        // Camera permission is only checked here, not requested. Without it the
                        // user just sees an alert and nothing is launched.
                        if (PermissionUtils.hasPermission(TracingReleaseActivity.this, Manifest.permission.CAMERA)) {
                            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Among these extras, only EXTRA_OUTPUT decides where the photo is
                            // stored; the other extras are passed to the camera app as plain
                            // options.
                            openCameraIntent.putExtra("camerasensortype", 2);
                            openCameraIntent.putExtra("autofocus", true);// 自动对焦
                            openCameraIntent.putExtra("fullScreen", false);
                            openCameraIntent.putExtra("showActionIcons", true);
                            // The grant flags let the camera app write to imageFile through the
                            // content URI. The authority string must match the one used again in
                            // case 0 of onActivityResult.
                            openCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            openCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(TracingReleaseActivity.this, "com.example.ppmap.fileprovider", imageFile));
                            startActivityForResult(openCameraIntent, 0);
                        } else {
                            showAlert("提示", "请开启相机权限", false);
                        }
                        break;
                    case 1:
                        dialogInterface.dismiss();
                        // ACTION_PICK over the external images collection returns the chosen
                        // item's URI in the result intent's data.
                        Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, null);
                        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(openAlbumIntent, 1);
                        break;
                }
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel at any step returns before super is called and leaves the current image and
        // hasImage as they were.
        if (resultCode == RESULT_CANCELED) return;
        Uri imageUri = null;
        switch (requestCode) {
            case 0:
                // The photo is read from the known imageFile instead of from data, because the
                // camera wrote to the EXTRA_OUTPUT location.
                imageUri = FileProvider.getUriForFile(TracingReleaseActivity.this, "com.example.ppmap.fileprovider", imageFile);
                // Request code 2 routes the crop result to case 2, and the cropped image is
                // written to cropFile.
                CropUtils.startCrop(TracingReleaseActivity.this, 2, imageUri, cropFile);
                break;
            case 1:
                // If the gallery returns no intent, no crop is started and nothing changes.
                if (data != null) {
                    imageUri = data.getData();
                    CropUtils.startCrop(TracingReleaseActivity.this, 2, imageUri, cropFile);
                }
                break;
            case 2:
                //读取绘制到bitmap
                imageUri = Uri.fromFile(cropFile);
                Bitmap bitmap = null;
                // The stream is closed automatically. An IOException or an undecodable file leaves
                // bitmap null, so no image is shown and hasImage stays unchanged.
                try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    // scaleBitmap may hand back the same instance it was given. The original is
                    // recycled only when a new bitmap came back, so the displayed bitmap is never
                    // recycled.
                    Bitmap scaledBitmap = ImageUtils.scaleBitmap(bitmap, 500, 500);
                    if (scaledBitmap != bitmap) {
                        bitmap.recycle();
                    }
                    // Saving overwrites cropFile with the scaled image, so the upload sends the
                    // smaller version. The image is shown and hasImage set only when the save
                    // succeeds.
                    if (ImageUtils.saveBitmap(scaledBitmap, cropFile)) {
                        imageView.setImageBitmap(scaledBitmap);
                        hasImage = true;
                    } else {
                        showAlert("提示", "保存图片失败！请检查存储权限是否开启。", false);
                    }
                    // The camera original is no longer needed once the crop has been decoded, and
                    // it is deleted whether or not the save succeeded.
                    imageFile.delete();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_tracing_release);

        //检查存储权限
        PermissionUtils.requestPermission(TracingReleaseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);

        //获取布局控件
        nameInput = (EditText) findViewById(R.id.edit_name);
        descriptionInput = (EditText) findViewById(R.id.edit_shuoMing);
        rewardInput = (EditText) findViewById(R.id.edit_shangJin);
        phoneInput = (EditText) findViewById(R.id.edit_phone);
        remarkInput = (EditText) findViewById(R.id.edit_beiZhu);
        imageView = (ImageView) findViewById(R.id.image_choice);
        choiceButton = (Button) findViewById(R.id.but_choice);
        publishButton = (Button) findViewById(R.id.but_fabu);
        returnButton = (Button) findViewById(R.id.but_return);

        //发布信息
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeated taps are dropped so that one tap cannot start two validation or
                // upload passes.
                if (ClickFilter.isFastClick()) {
                    return;
                }
                PrefsUtil.getStringOrDefault(getApplicationContext(), "phone", "");
                String name = nameInput.getText().toString();
                String description = descriptionInput.getText().toString();
                String reward = rewardInput.getText().toString();
                String phone = phoneInput.getText().toString();
                String remark = remarkInput.getText().toString();
                // Only the first failing check shows a toast, and then nothing is sent. For
                // example, a name of two characters with a 250-character description stops at the
                // 200-character description check.
                if (!hasImage) {
                    Toast.makeText(getApplicationContext(), "请添加失踪人的照片！", Toast.LENGTH_LONG).show();
                } else if (name.equals("")) {
                    Toast.makeText(getApplicationContext(), "请输入失踪人的名字！", Toast.LENGTH_LONG).show();
                } else if (name.length() > 30) {
                    Toast.makeText(getApplicationContext(), "您填写的姓名超过30字，请重新填写！", Toast.LENGTH_LONG).show();
                } else if (InputValidator.containsEmoji(name)) {
                    Toast.makeText(getApplicationContext(), "不支持输入表情符号", Toast.LENGTH_LONG).show();
                } else if (description.equals("")) {
                    Toast.makeText(getApplicationContext(), "请输入失踪人的描述说明！", Toast.LENGTH_LONG).show();
                } else if (description.length() > 200) {
                    Toast.makeText(getApplicationContext(), "请输入200字以内的描述说明！", Toast.LENGTH_LONG).show();
                } else if (InputValidator.containsEmoji(description)) {
                    Toast.makeText(getApplicationContext(), "不支持输入表情符号", Toast.LENGTH_LONG).show();
                } else if (reward.equals("")) {
                    Toast.makeText(getApplicationContext(), "请输入赏金金额！不得小于500元！", Toast.LENGTH_LONG).show();
                } else if (Double.parseDouble(reward) < 500) {
                    Toast.makeText(getApplicationContext(), "赏金不得小于500元，请重新输入赏金金额！", Toast.LENGTH_LONG).show();
                } else if (phone.equals("")) {
                    Toast.makeText(getApplicationContext(), "请输入您的联系方式！", Toast.LENGTH_LONG).show();
                } else if (!InputValidator.isValidPhone(phone)) {
                    Toast.makeText(getApplicationContext(), "请输入正确手机号！", Toast.LENGTH_LONG).show();
                } else if (remark.equals("")) {
                    Toast.makeText(getApplicationContext(), "请输入备注信息！", Toast.LENGTH_LONG).show();
                } else if (InputValidator.containsEmoji(remark)) {
                    Toast.makeText(getApplicationContext(), "不支持输入表情符号", Toast.LENGTH_LONG).show();
                } else {
                    // The button is disabled while the request is in flight. Both callbacks turn
                    // it back on, so a second upload cannot start meanwhile.
                    publishButton.setEnabled(false);
                    publishButton.setText("上传中...");

                    // The text fields are sent under the keys fe, fl, rd, ct and mo, and the photo
                    // is sent as the part named po.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("fe", name);
                    params.put("fl", description);
                    params.put("rd", reward);
                    params.put("ct", phone);
                    params.put("mo", remark);
                    RequestHelper.uploadFile(true, "http://www.service.example:8080/lanpada/api/v1/search/push", "po", cropFile, params, new SessionCallback() {
                        // Kept as a field so that the "否" handler can dismiss the dialog it
                        // belongs to.
                        private AlertDialog dialog;
                        @Override
                        public void onFailure(okhttp3.Call call, Exception e, int id) {
                            LogUtil.logInfo("寻人发布", "失败：" + e.getMessage());
                            if (publishButton != null) {
                                publishButton.setText("发布");
                                publishButton.setEnabled(true);
                            }
                            Toast.makeText(getApplicationContext(), "上传失败，请重新上传", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSuccess(String response, int id) {
                            LogUtil.logInfo("寻人发布", "成功：" + response);
                            try {
                                JSONObject object = new JSONObject(response);
                                // The success flag is compared as the string "true".
                                // JSONObject.getString turns a boolean true into "true". A missing
                                // key throws a JSONException, which the catch below handles by
                                // restoring the button.
                                if (object.getString("success").equals("true")) {
                                    String hasTraceUp = PrefsUtil.getStringOrEmpty(getApplicationContext(), "hasTraceUp");
                                    // The pin prompt appears only when the stored "hasTraceUp"
                                    // preference equals "1". The returned data value is passed on
                                    // as msgId to PayReleaseActivity.
                                    if (!TextUtils.isEmpty(hasTraceUp) && "1".equals(hasTraceUp)) {
                                        final String data = object.getString("data");
                                        dialog = new AlertDialog.Builder(TracingReleaseActivity.this).
                                                setTitle("寻人").setMessage("上传成功！等待审核通过！请问是否将发布信息置顶！").setNegativeButton("是", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(TracingReleaseActivity.this, PayReleaseActivity.class);
                                                intent.putExtra("msgId", data);
                                                startActivity(intent);
                                            }
                                        }).setPositiveButton("否", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                Toast.makeText(getApplicationContext(), "上传成功，请等待审核！", Toast.LENGTH_LONG).show();
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    }
                                    // After a successful upload the form goes back to its empty
                                    // state: placeholder image, cleared fields and a deleted
                                    // cropFile. hasImage is set to false, so the next post needs a
                                    // new photo.
                                    Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_LONG).show();
                                    imageView.setImageResource(R.mipmap.pictures_no);
                                    nameInput.setText("");
                                    descriptionInput.setText("");
                                    rewardInput.setText("");
                                    phoneInput.setText("");
                                    remarkInput.setText("");
                                    cropFile.delete();
                                    hasImage = false;
                                } else {
                                    // When the server rejects the post, its message and code are
                                    // shown together, and the form is kept so the user can edit it
                                    // and retry.
                                    Toast.makeText(getApplicationContext(), object.getString("message") + "  " + object.getString("code"), Toast.LENGTH_LONG).show();
                                }
                                publishButton.setText("发布");
                                publishButton.setEnabled(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                publishButton.setText("发布");
                                publishButton.setEnabled(true);
                            }
                        }
                    });
                }
            }
        });

        //选择图片
        choiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickFilter.isFastClick()) {
                    return;
                }
                // Choosing an image needs storage permission, since both temporary files live in
                // external storage.
                if (PermissionUtils.hasPermission(TracingReleaseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //如果有存储权限
                    showImageSourceDialog(TracingReleaseActivity.this);
                } else {
                    showAlert("提示", "想要获取图片，请先开启存储权限", false);
                }
            }
        });

        //返回
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Both temporary files have fixed names, so they are deleted here to keep a later session
        // from finding leftover images.
        if (imageFile.exists()) {
            imageFile.delete();
        }
        if (cropFile.exists()) {
            cropFile.delete();
        }
        super.onDestroy();
    }
}
