package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

/** Stand-in for the support library's AppCompatActivity; the support action bar is the framework one (Activity.setActionBar). */
public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // Each call wraps the bar anew, unlike the library.
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // r7 answers false for a menu with no visible items, and the toolbar then ignores its Up arrow
        super.onPreparePanel(featureId, view, menu);
        return true;
    }
}
