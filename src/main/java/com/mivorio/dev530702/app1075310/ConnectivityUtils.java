/*
 * Answers whether the device has a connected network, whether that network is Wi-Fi or mobile, and
 * whether external storage is mounted. init must run before any network check, because the checks
 * read the stored context.
 */
package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks; init keeps the application context so the checks need none.
 */
public class ConnectivityUtils {

    private static Context appContext;

    public static void init(Context context) {
        // Only the application context is kept, so the screen passed in is not held by this static
        // field.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        // No active network gives null and so false.
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isCellularConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
