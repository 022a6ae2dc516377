package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: resource ids, themed contexts and text colours.
 */
public class ThemeUtils {

    /** The resource id a theme attribute points to, 0 if it does not resolve. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // Returns a new wrapper each call, with the given theme applied on top of the base
        // context.
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context context) {
        // Falls back to 0, which is fully transparent, when the attribute does not resolve.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** No screen transforms the colour, so it is returned unchanged. */
    public static int toAccentColor(int color) {
        return color;
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The attribute is resolved against the context's theme. It is the only entry, so it sits
        // at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        // Recycle must come after the read, because the TypedArray cannot be used afterwards.
        a.recycle();
        return color;
    }
}
