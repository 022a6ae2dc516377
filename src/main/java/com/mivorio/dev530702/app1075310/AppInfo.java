package com.mivorio.dev530702.app1075310;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * The app's pages (R.array.activity_000_classes, in page order) and their titles.
 */
public class AppInfo {

    /**
     * Uses the context's own class, so it gives -1 when that class is not listed as a page.
     */
    public static int getPageIndex(Context ctx) {
        return getPageIndex(ctx, ctx.getClass().getName());
    }

    /** Index of className in the page list, -1 if it is not a page. */
    public static int getPageIndex(Context ctx, String className) {
        // Matches the fully qualified class name exactly; if a name is listed twice, the first
        // position wins.
        return Arrays.asList(ctx.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The label of the page's activity; the application label when there is no such page. */
    public static String getPageTitle(Context ctx, int pageIndex) {
        String[] pages = ctx.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = ctx.getPackageManager();
        if (pageIndex >= 0 && pageIndex < pages.length) {
            try {
                // A class that is listed but not declared in the manifest throws
                // NameNotFoundException, and the page then gets the application label.
                return pm.getActivityInfo(new ComponentName(ctx, pages[pageIndex]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls through to the application label
            }
        }
        return ctx.getApplicationInfo().loadLabel(pm).toString();
    }
}
