package android.support.v4.view;

import android.view.View;

/** Stand-in for the support library's ViewCompat; delegates to the framework View. */
public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
