/*
 * Lets the user attach one photo of a missing person, fill in name, description, reward, contact
 * phone and remark, and send them to the server with RequestHelper.uploadFile. The choose button
 * opens a dialog that starts either the camera (request code 0, writing into imageFile through a
 * FileProvider URI) or the gallery picker (request code 1). onActivityResult scales the returned
 * picture, saves it over imageFile and sets hasImage. The publish button checks the fields in a
 * fixed order and shows the first failure; otherwise it uploads imageFile with the fields, and on
 * a reported success clears the form, deletes imageFile and resets hasImage.
 */
package com.example.ppmap.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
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
import com.example.ppmap.util.ImageUtils;
import com.example.ppmap.util.InputValidator;
import com.example.ppmap.util.PrefsUtil;
import com.lanrezo.baselibrary.utils.PermissionUtils;
import com.live.common.act.BaseActivity;
import com.live.utils.LogUtil;
import com.live.utils.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TracingReleaseActivityCopy extends BaseActivity {
    private EditText nameInput;
    private EditText descriptionInput;
    private EditText rewardInput;
    private EditText phoneInput;
    private EditText remarkInput;
    private ImageView imageView;
    private Button chooseButton;
    private Button publishButton;
    private Button returnButton;
    /**
     * The one image location shared by every step: the camera writes here, both result branches
     * overwrite it with the scaled image, publish uploads it, and a successful upload or onDestroy
     * deletes it.
     */
    private File imageFile = new File(Environment.getExternalStorageDirectory(), "/image.jpg");
    /**
     * Set only after a scaled image has been saved to imageFile; publish refuses to send without
     * it, and a successful upload sets it back to false.
     */
    private boolean hasImage = false;

    /**
     * Request codes 0 and 1 are the ones started by showImageSourceDialog; any other code skips
     * the switch and goes straight to super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Bitmap bitmap;
        String toastMsg = "";
        Bitmap scaledBitmap = null;
        // A cancelled result returns before super.onActivityResult, so the base class never
        // receives cancellations.
        if(resultCode == Activity.RESULT_CANCELED){
            return;
        }
        switch(requestCode){
            case 0:
                // The camera result carries no image data because EXTRA_OUTPUT was set, so the
                // photo is read back from the same path imageFile points at; the bitmap is null
                // when nothing readable was written there.
                bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/image.jpg");
                boolean saved;
                if(bitmap!=null){
                    // Both branches pass 480 and 500 as the target size, so the saved and uploaded
                    // image is the scaled one, not the full-size original.
                    scaledBitmap = ImageUtils.scaleBitmap(bitmap, 480, 500);
                    // Recycle the original only when scaleBitmap returned a different object;
                    // recycling the same instance would invalidate the bitmap that is about to be
                    // saved and displayed.
                    if(scaledBitmap!=bitmap){
                        bitmap.recycle();
                    }
                    // Overwrites the full-size camera output in imageFile with the scaled image;
                    // hasImage stays unchanged if the save fails.
                    saved = ImageUtils.saveBitmap(scaledBitmap, this.imageFile);
                    if(saved){
                        this.imageView.setImageBitmap(scaledBitmap);
                        this.hasImage=true;
                    }else{
                        toastMsg = "保存图片失败！请检查存储权限是否开启。";
                    }
                }else{
                    toastMsg = "获取图片失败！请检查存储权限是否开启。";
                }
                // toastMsg stays empty on success, so an alert dialog appears only for a decode or
                // save failure.
                if(toastMsg.length()>0){
                    showAlert("提示", toastMsg, false);
                }
                break;
            case 1:
                // A missing intent or URI leaves the current image and hasImage untouched without
                // any message.
                if(data != null){
                    try{
                        ContentResolver resolver = this.getContentResolver();
                        Uri originalUri = data.getData();
                        if(originalUri!=null){
                            // Decodes the picked image through the content resolver;
                            // FileNotFoundException is caught before the broader IOException
                            // because it is a subclass, so the more specific message is shown for
                            // it.
                            bitmap = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                            scaledBitmap = ImageUtils.scaleBitmap(bitmap, 480, 500);
                            if(scaledBitmap!=bitmap){
                                bitmap.recycle();
                            }
                            saved = ImageUtils.saveBitmap(scaledBitmap, this.imageFile);
                            if(saved){
                                this.imageView.setImageBitmap(scaledBitmap);
                                this.hasImage=true;
                            }else{
                                showAlert("提示", "保存图片失败！请检查存储权限是否开启。", false);
                            }
                        }
                    }catch(FileNotFoundException e){
                        ToastUtil.show(getApplicationContext(), "未找到照片原始资源文件");
                    }catch(IOException e){
                        ToastUtil.show(getApplicationContext(), e.getMessage());
                    }
                }
                break;
        }
        // Runs for both handled request codes and for any other code that is not cancelled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item index passed as which selects the source: 0 is the camera, 1 the gallery. The
     * camera branch only checks the CAMERA permission at click time and shows an alert when it is
     * missing, without requesting it.
     */
    public void showImageSourceDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("图片来源");
        builder.setNegativeButton("取消", null);
        builder.setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                switch(which){
                    case 0:
                        dialog.dismiss();
                        if(!PermissionUtils.hasPermission(TracingReleaseActivityCopy.this, Manifest.permission.CAMERA)){
                            TracingReleaseActivityCopy.this.showAlert("提示", "请开启相机权限", false);
                            return;
                        }
                        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        openCameraIntent.putExtra("camerasensortype", 2);
                        openCameraIntent.putExtra("autofocus", true);
                        openCameraIntent.putExtra("fullScreen", false);
                        openCameraIntent.putExtra("showActionIcons", false);
                        // FileProvider.getUriForFile needs this authority to match a provider
                        // declared for the app and imageFile to lie under its configured paths,
                        // otherwise it throws IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(TracingReleaseActivityCopy.this, "com.example.ppmap.fileprovider", TracingReleaseActivityCopy.this.imageFile);
                        // With EXTRA_OUTPUT the camera writes the full picture to this URI, which
                        // is why case 0 reads the file instead of the returned intent.
                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        TracingReleaseActivityCopy.this.startActivityForResult(openCameraIntent, 0);
                        break;
                    case 1:
                        dialog.dismiss();
                        Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
                        // ACTION_PICK over external images returns the chosen picture as a content
                        // URI in data.getData(), handled by case 1.
                        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        TracingReleaseActivityCopy.this.startActivityForResult(openAlbumIntent, 1);
                        break;
                }
            }
        });
        builder.create().show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_tracing_release);

        // Requests storage access once at start with request code 0; the outcome is not handled
        // here, and the choose button checks the permission again before every pick.
        PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);

        this.nameInput = (EditText)findViewById(R.id.edit_name);
        this.descriptionInput = (EditText)findViewById(R.id.edit_shuoMing);
        this.rewardInput = (EditText)findViewById(R.id.edit_shangJin);
        this.phoneInput = (EditText)findViewById(R.id.edit_phone);
        this.remarkInput = (EditText)findViewById(R.id.edit_beiZhu);
        this.imageView = (ImageView)findViewById(R.id.image_choice);
        this.chooseButton = (Button)findViewById(R.id.but_choice);
        this.publishButton = (Button)findViewById(R.id.but_fabu);
        this.returnButton = (Button)findViewById(R.id.but_return);

        this.publishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrefsUtil.getStringOrDefault(TracingReleaseActivityCopy.this.getApplicationContext(), "phone", "");
                String name = TracingReleaseActivityCopy.this.nameInput.getText().toString();
                String description = TracingReleaseActivityCopy.this.descriptionInput.getText().toString();
                String reward = TracingReleaseActivityCopy.this.rewardInput.getText().toString();
                String contact = TracingReleaseActivityCopy.this.phoneInput.getText().toString();
                String remark = TracingReleaseActivityCopy.this.remarkInput.getText().toString();
                Toast toast = null;
                // Checks run in a fixed order: image first, then name, description, reward,
                // contact and remark. Only the first failure is shown; for example, an empty name
                // together with a reward of 100 reports only the name.
                if(TracingReleaseActivityCopy.this.hasImage){
                    if(name.equals("")) {
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "请输入失踪人的名字！", Toast.LENGTH_LONG);
                    }else if(name.length()>30){
                        // length counts UTF-16 units, so 30 Chinese characters pass and 31 are
                        // rejected.
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "您填写的姓名超过30字，请重新填写！", Toast.LENGTH_LONG);
                    }else if(InputValidator.containsEmoji(name)){
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "不支持输入表情符号", Toast.LENGTH_LONG);
                    }else if(description.equals("")) {
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "请输入失踪人的描述说明！", Toast.LENGTH_LONG);
                    }else if(description.length() >200){
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "请输入200字以内的描述说明！", Toast.LENGTH_LONG);
                    }else if(InputValidator.containsEmoji(description)){
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "不支持输入表情符号", Toast.LENGTH_LONG);
                    }else if(reward.equals("")) {
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "请输入赏金金额！不得小于500元！", Toast.LENGTH_LONG);
                    }else if(Double.parseDouble(reward)<500){
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "赏金不得小于500元，请重新输入赏金金额！", Toast.LENGTH_LONG);
                    }else if(contact.equals("")) {
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "请输入您的联系方式！", Toast.LENGTH_LONG);
                    }else if(!InputValidator.isValidPhone(contact)){
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "请输入正确手机号！", Toast.LENGTH_LONG);
                    }else if(remark.equals("")) {
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "请输入备注信息！", Toast.LENGTH_LONG);
                    }else if(InputValidator.containsEmoji(remark)){
                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "不支持输入表情符号", Toast.LENGTH_LONG);
                    }else{

                        // Disabling the button before the request stops a second tap from starting
                        // another upload; every callback path sets the text back and re-enables
                        // it.
                        TracingReleaseActivityCopy.this.publishButton.setEnabled(false);
                        TracingReleaseActivityCopy.this.publishButton.setText("上传中...");
                        // Each form field goes into the request under the short key written here,
                        // next to the image file.
                        Map<String, String> params = new HashMap<>();
                        params.put("fe", name);
                        params.put("fl", description);
                        params.put("rd", reward);
                        params.put("ct", contact);
                        params.put("mo", remark);
                        RequestHelper.uploadFile(true, "http://www.server.example:8080/app/api/v1/search/push", "po", TracingReleaseActivityCopy.this.imageFile, params, new SessionCallback() {
                            // Kept so that the "否" handler can dismiss the top-up dialog it
                            // belongs to.
                            private AlertDialog dialog;

                            @Override
                            public void onFailure(okhttp3.Call call, Exception e, int id) {
                                LogUtil.logInfo("寻人发布", "失败：" + e.getMessage());
                                if (TracingReleaseActivityCopy.this.publishButton != null) {
                                    TracingReleaseActivityCopy.this.publishButton.setText("发布");
                                    TracingReleaseActivityCopy.this.publishButton.setEnabled(true);
                                }
                                Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "上传失败，请重新上传", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onSuccess(String response, int id) {
                                LogUtil.logInfo("寻人发布", "成功：" + response);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    Toast toast;
                                    // The success flag is read with getString and compared to the
                                    // text "true"; a missing key throws JSONException, which lands
                                    // in the catch below.
                                    if (jsonObject.getString("success").equals("true")) {
                                        String hasTraceUp = PrefsUtil.getStringOrEmpty(TracingReleaseActivityCopy.this.getApplicationContext(), "hasTraceUp");
                                        // Only when the stored "hasTraceUp" preference is "1" does
                                        // the user get the top-up question; choosing "是" opens
                                        // PayReleaseActivity with the id from the response's
                                        // "data" field as "msgId".
                                        if(!TextUtils.isEmpty(hasTraceUp) && "1".equals(hasTraceUp)){
                                            final String msgId = jsonObject.getString("data");
                                            dialog = new AlertDialog.Builder(TracingReleaseActivityCopy.this).setTitle("寻人").setMessage("上传成功！等待审核通过！请问是否将发布信息置顶！").setNegativeButton("是", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    Intent intent = new Intent(TracingReleaseActivityCopy.this, PayReleaseActivity.class);
                                                    intent.putExtra("msgId", msgId);
                                                    TracingReleaseActivityCopy.this.startActivity(intent);
                                                }
                                            }).setPositiveButton("否", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "上传成功，请等待审核！", Toast.LENGTH_LONG).show();
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                        }
                                        // The form is reset whether or not the top-up dialog was
                                        // shown, so that dialog and this toast can appear
                                        // together.
                                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "上传成功", Toast.LENGTH_LONG);
                                        TracingReleaseActivityCopy.this.imageView.setImageResource(R.mipmap.pictures_no);
                                        TracingReleaseActivityCopy.this.nameInput.setText("");
                                        TracingReleaseActivityCopy.this.descriptionInput.setText("");
                                        TracingReleaseActivityCopy.this.rewardInput.setText("");
                                        TracingReleaseActivityCopy.this.phoneInput.setText("");
                                        TracingReleaseActivityCopy.this.remarkInput.setText("");
                                        // Deleting the file and clearing hasImage forces a new
                                        // photo before the next publish.
                                        TracingReleaseActivityCopy.this.imageFile.delete();
                                        TracingReleaseActivityCopy.this.hasImage = false;
                                    }else{
                                        // On a server-reported failure its message and code are
                                        // shown, and the form and image are kept so the user can
                                        // publish again.
                                        toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), jsonObject.getString("message") + "  " + jsonObject.getString("code"), Toast.LENGTH_LONG);
                                    }
                                    toast.show();
                                    TracingReleaseActivityCopy.this.publishButton.setText("发布");
                                    TracingReleaseActivityCopy.this.publishButton.setEnabled(true);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    TracingReleaseActivityCopy.this.publishButton.setText("发布");
                                    TracingReleaseActivityCopy.this.publishButton.setEnabled(true);
                                }
                            }
                        });
                    }
                }else{
                    toast = Toast.makeText(TracingReleaseActivityCopy.this.getApplicationContext(), "请添加失踪人的照片！", Toast.LENGTH_LONG);
                }
                // toast stays null when the upload was started, because the callbacks show their
                // own toasts.
                if(toast!=null){
                    toast.show();
                }
            }
        });
        this.chooseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both image sources end by writing imageFile to external storage, so picking is
                // blocked until storage access is granted.
                if(PermissionUtils.hasPermission(TracingReleaseActivityCopy.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    TracingReleaseActivityCopy.this.showImageSourceDialog(TracingReleaseActivityCopy.this);
                }else{
                    TracingReleaseActivityCopy.this.showAlert("提示", "想要获取图片，请先开启存储权限", false);
                }
            }
        });
        this.returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TracingReleaseActivityCopy.this.finish();
            }
        });
    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onDestroy()
    {
        // Removes the saved image when the screen is destroyed; if a successful upload already
        // deleted it, delete simply returns false.
        this.imageFile.delete();
        super.onDestroy();
    }
}
