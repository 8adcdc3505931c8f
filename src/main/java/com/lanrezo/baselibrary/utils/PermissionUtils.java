package com.lanrezo.baselibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions; the answer of a request comes to the activity's onRequestPermissionsResult.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        // Anything other than PERMISSION_GRANTED, including denied, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission unless it is already granted.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        requestPermissions(activity, requestCode, permission);
    }

    /**
     * Asks for those of the permissions that are not granted yet, if any.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        // Only missing permissions are asked, so the result lists just those. When all are granted
        // no request is made and onRequestPermissionsResult is not called.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    /**
     * Opens the system's settings page of this app, where the user may grant permissions.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK is needed when context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
