package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Stand-in for the support library's ContextCompat; delegates to the framework Context. */
public class ContextCompat {

    /**
     * Unlike the support class, this needs API 23.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
