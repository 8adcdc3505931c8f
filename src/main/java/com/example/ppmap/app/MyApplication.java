/*
 * Sets up process-wide services when the app starts. onCreate initialises JPush, builds an
 * OkHttpClient with 10-second connect and read timeouts and passes it to a_2.a, and initialises
 * the map SDK. It then stores this object as the static instance, starts the BMapManager, and
 * copies the App_code manifest meta-data into the App_code preferences file. MapPermissionListener
 * receives the map key check result from BMapManager.init and prints it.
 */
package com.example.ppmap.app;

import okhttp3.OkHttpClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.mapapi.SDKInitializer;
import com.live.common.core.CommonConfig;
import com.live.utils.LogUtil;
import com.lanrezo.baselibrary.BaseApplication;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class MyApplication extends BaseApplication {
    /**
     * Assigned in onCreate, so getInstance returns null until onCreate has reached that
     * assignment.
     */
    private static MyApplication instance;
    /**
     * Created lazily on the first initEngineManager call and reused after that, though init is
     * called again on every call.
     */
    public BMapManager mapManager = null;
    private String pendingCode="";

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * A failed init shows a Toast through getInstance(), so instance must already be set when this
     * runs.
     */
    public void initEngineManager(Context context) {
        if (mapManager == null) {
            mapManager = new BMapManager(context);
        }

        if (!mapManager.init(new MyApplication.MapPermissionListener())) {
            Toast.makeText(getInstance().getApplicationContext(),
                    "", Toast.LENGTH_LONG).show();
        }
        LogUtil.logInfo("", "initEngineManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Debug mode is set before init so that it is in effect for the initialisation itself.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);     		// 初始化 JPush

        InputStream[] certificates = {
        };
        // The a and b fields of the returned object feed sslSocketFactory below, which takes a
        // socket factory and a trust manager.
        com.g.a.a.c.a_2.b_2 sslParams = com.g.a.a.c.a_2.a(certificates, null, null);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new com.g.a.a.d.a_2("OK_TAG")) //全局使用OkHttpUtils
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                           // Hostname checks are handed to HttpsURLConnection's default verifier,
                           // so this client accepts exactly the hosts that verifier accepts.
                           @Override
                           public boolean verify(String hostname, SSLSession session) {
                               return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                           }
                       }
                )
                .sslSocketFactory(sslParams.a, sslParams.b)
                .build();
        com.g.a.a.a_2.a(okHttpClient);

        SDKInitializer.initialize(getApplicationContext());

        //此处在application里初始化百度定位
        instance=this;
       // This call must follow the instance assignment above, since its failure path calls
       // getInstance().
       initEngineManager(this);



        com.live.common.core.CommonManager.getInstance().init(new CommonConfig());
        // Stays empty if the package lookup throws, and an empty string is then stored below.
        String App_code = "";
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            LogUtil.logInfo("", appInfo.metaData.getString("App_code"));
            App_code = appInfo.metaData.getString("App_code");
        } catch (PackageManager.NameNotFoundException e) {

            //此处Catch Exception
            LogUtil.logInfo("", e.getMessage());
            e.printStackTrace();
        }


        SharedPreferences sharedPreferences = getSharedPreferences("App_code", MODE_PRIVATE);
        String appCode="";
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // If the manifest has no App_code entry, getString returns null, and putString with null
        // removes the key instead of storing a value.
        editor.putString("App_code", App_code);
        editor.apply();

        // apply updates the in-memory preferences at once, so this reads back the value just put;
        // "aa" appears only when the key was removed above.
        appCode=sharedPreferences.getString("App_code","aa");

        LogUtil.logInfo("",appCode);





    }


    public static class MapPermissionListener implements MKGeneralListener {

        /**
         * A nonzero iError is printed together with an error message; zero prints an empty line.
         */
        @Override
        public void onGetPermissionState(int iError) {
            //非零值表示key验证未通过
            if (iError != 0) {
                //授权Key错误：
                System.out.println("\u8bf7\u5728AndoridManifest.xml\u4e2d\u8f93\u5165\u6b63\u786e\u7684\u6388\u6743Key,\u5e76\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\uff01error: " + iError);
            } else {
                System.out.println("");
            }
        }
    }


}
