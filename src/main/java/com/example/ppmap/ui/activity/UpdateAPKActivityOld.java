/*
 * Downloads an APK from the "apkUrl" extra into a "map" folder on external storage and launches
 * the package installer for it. The first tap of the download button runs downloadApk on a new
 * thread, and the worker reports to handler: message 1 carries the percentage text, message 2
 * marks the end. When message 2 arrives, the button is re-enabled and becomes "安装" if apkPath is
 * set, or "重新下载" otherwise. apkPath is set by getApkFile and cleared on an IO failure, and
 * isDownloadStep decides whether the next tap downloads or installs.
 */
package com.example.ppmap.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ppmap.R;
import com.live.common.act.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateAPKActivityOld extends BaseActivity {
    private Button downloadButton;
    private FrameLayout progressLayout;
    private Button returnButton;
    private ProgressBar progressBar;
    /**
     * Stays true until message 2 arrives with a non-null apkPath; after that, a tap installs
     * instead of downloading again.
     */
    private boolean isDownloadStep = true;
    private Handler handler;
    private TextView progressText;
    /**
     * Path relative to the external storage root, for example "/map/app.apk"; null means nothing
     * can be installed.
     */
    private String apkPath;

    /**
     * Resolves apkPath against the external storage root and opens it as a file URI with the APK
     * MIME type.
     */
    protected void installApk(String apkPath){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), apkPath)), "application/vnd.android.package-archive");
        this.startActivity(intent);
    }
    public void downloadApk(String apkUrl){
        try{
            URL url = new URL(apkUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            System.out.println("length：app--" + conn.getContentLength());
            // getContentLength returns -1 when the server sends no length; then nothing is
            // written, a toast is shown and message 2 ends the attempt.
            int fileLength = conn.getContentLength();
            Message msg;
            if(fileLength != -1){
                byte[] buff = new byte[1024];
                InputStream is = conn.getInputStream();
                File apkFile = this.getApkFile(apkUrl);
                // getApkFile returns null when storage is not mounted; the thrown exception goes
                // to the IOException branch, which clears apkPath.
                if (apkFile == null) {
                    throw new FileNotFoundException("external storage is not mounted");
                }
                OutputStream os = new FileOutputStream(apkFile);
                int len;
                int total = 0;
                while((len = is.read(buff)) != -1){
                    os.write(buff, 0, len);
                    total += len;
                    // Multiplying as long keeps total * 100 from overflowing int on large files;
                    // for example, 512 of 1024 bytes gives 50.
                    int progress = (int) (total * 100L / fileLength);
                    // Once the bytes read reach the reported length, the installer is started and
                    // message 2 is sent from inside the loop.
                    if(progress >= 100){
                        this.installApk(this.apkPath);
                        msg = new Message();
                        msg.what = 2;
                        this.handler.sendMessage(msg);
                    }
                    // Every chunk sends the current percentage text to the handler.
                    msg = new Message();
                    msg.what = 1;
                    msg.obj = progress + "%";
                    this.handler.sendMessage(msg);
                    this.progressBar.setProgress(progress);
                }
                os.close();
                is.close();
                conn.disconnect();
            }else{
                // called from the download thread, so the toast must go through the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(UpdateAPKActivityOld.this, "下载失败！请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                });
                // apkPath keeps whatever value it had before, so the button text depends on
                // earlier attempts.
                this.handler.sendEmptyMessage(2);
            }
        }catch(MalformedURLException e){
            e.printStackTrace();
            this.handler.sendEmptyMessage(2);
        }catch(IOException e){
            e.printStackTrace();
            // the button offers 重新下载
            this.apkPath = null;
            this.handler.sendEmptyMessage(2);
        }
    }

    public File getApkFile(String apkUrl) {
        // The file name is the last URL segment; for example ".../files/app-v2.apk" gives
        // "/map/app-v2.apk". apkPath is set before the mount check, so it is set even when null is
        // returned.
        this.apkPath = File.separator + "map" + File.separator + apkUrl.substring(apkUrl.lastIndexOf("/") + 1);
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState() ) ){
            return null;
        }
        //创建文件夹
        File path = new File(Environment.getExternalStorageDirectory()
                + this.apkPath);
        // A failure to create the directories or the empty file is only printed; the
        // FileOutputStream in downloadApk then opens the path itself.
        if (!path.getParentFile().exists()) {
            path.getParentFile().mkdirs();
        }
        //创建文件
        if (!path.exists()) {
            try {
                path.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_update_apk_old);
        this.progressLayout = (FrameLayout)findViewById(R.id.layout);
        this.progressBar = (ProgressBar)findViewById(R.id.bar);
        this.progressText = (TextView)findViewById(R.id.progress);
        this.returnButton = (Button)findViewById(R.id.but_return);
        this.downloadButton = (Button)findViewById(R.id.button1);
        this.returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UpdateAPKActivityOld.this.finish();
            }
        });
        Intent intent = this.getIntent();
        final String apkUrl = intent.getStringExtra("apkUrl");
        intent.getStringExtra("edition");
        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Before a download has finished successfully, a tap starts the worker thread;
                // afterwards, it installs.
                if(UpdateAPKActivityOld.this.isDownloadStep){
                    UpdateAPKActivityOld.this.downloadButton.setText("下载中");
                    UpdateAPKActivityOld.this.downloadButton.setEnabled(false);
                    UpdateAPKActivityOld.this.progressLayout.setVisibility(View.VISIBLE);
                    UpdateAPKActivityOld.this.progressText.setText("0%");
                    (new Thread() {
                        public void run() {
                            UpdateAPKActivityOld.this.downloadApk(apkUrl);
                        }
                    }).start();
                }else{
                    UpdateAPKActivityOld.this.installApk(UpdateAPKActivityOld.this.apkPath);
                }
            }
        });
        // The no-argument Handler binds to the looper of the thread running onCreate, so
        // handleMessage updates views on the main thread. It is assigned before any tap can start
        // the worker that sends to it.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        String progress = (String)msg.obj;
                        UpdateAPKActivityOld.this.progressText.setText(progress);
                        break;
                    case 2:
                        UpdateAPKActivityOld.this.downloadButton.setEnabled(true);
                        // A null apkPath here marks a failed attempt, so the button offers another
                        // download and isDownloadStep stays true.
                        if(UpdateAPKActivityOld.this.apkPath!=null){
                            UpdateAPKActivityOld.this.isDownloadStep=false;
                            UpdateAPKActivityOld.this.downloadButton.setText("安装");
                        }else{
                            UpdateAPKActivityOld.this.downloadButton.setText("重新下载");
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }
}
