package com.mivorio.dev530702.app1075310;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the toolbar, offers Up to the parent page, adds the
 * preferences item to the options menu and gives the hooks the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; called right after super.onCreate, so findViewById works in onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the connectivity checks work from the first layout step
        // on.
        ConnectivityUtils.init(this);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow shows only when isParentReachable() returns true.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no toolbar image, so there is no swatch colour.
        onToolbarSwatchReady(-1, -1);
        // onDelayedAdLoad runs on the main thread 1 s after onPostCreate.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, 1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // CLEAR_TOP returns to an existing parent instance in the back stack rather than stacking
        // a new one. This screen then finishes.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, NavigationHelper.findParent(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        // Sets both the activity title and the toolbar title, so the toolbar must be enabled.
        getSupportActionBar().setTitle(resId);
    }

    /** Adds the preferences item when showPreferences is set; the screens handle R.id.preferences. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // The findItem check keeps a second call from adding the item twice. The result is always
        // true, so the menu is shown.
        if (showPreferences && menu.findItem(R.id.preferences) == null) {
            menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
        }
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /**
     * Candidate parent class names for NavigationHelper; an empty array means no parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Finds the page a screen goes Up to: a detail screen's parent is the page whose class name its
     * own class name starts with.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        public boolean isReachable(Activity activity, String style) {
            // Only the "material" style gets Up navigation.
            return "material".equals(style) && findParent(activity) != null;
        }

        private static String findParent(Activity activity) {
            String own = activity.getClass().getName();
            PackageManager pm = activity.getPackageManager();
            // activity must be a MivorioActivity, or the cast throws.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                // Skips the screen's own class and names that are not a prefix of it. For example,
                // com.x.Podcast can be the parent of com.x.PodcastDetail.
                if (name.equals(own) || !own.startsWith(name)) {
                    continue;
                }
                try {
                    // Keeps only names declared as activities of this package. The first match
                    // wins, so array order decides.
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a page of this app
                }
            }
            return null;
        }
    }
}
