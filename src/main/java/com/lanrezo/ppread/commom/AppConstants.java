/*
 * Holds keys and app identity strings, each read once from string resources when the class is
 * first loaded, so BaseApplication.getInstance() must already be set by then; tokenKey feeds the
 * Authorization value that HttpClient builds.
 */
package com.lanrezo.ppread.commom;

import com.lanrezo.baselibrary.BaseApplication;
import com.lanrezo.ppread.R;

public class AppConstants {

    public static final String tokenKey = BaseApplication.getInstance().getString(R.string.read_token_key);
    public static final String sha1Key = BaseApplication.getInstance().getString(R.string.read_sha1_key);
    public static final String appFlag = BaseApplication.getInstance().getString(R.string.read_app_flag);
    public static final String appVersion = BaseApplication.getInstance().getString(R.string.read_app_version);
    public static final String appSystem = BaseApplication.getInstance().getString(R.string.read_app_system);
    public static final String appOption = BaseApplication.getInstance().getString(R.string.read_app_option);

}
