/*
 * Hosts the podcast preference screen: it places a PodcastPreferencesFragment in the layout's
 * content area and makes the toolbar the action bar, whose up button closes the screen. It also
 * offers a static lookup of the default play mode stored in the default shared preferences.
 */
package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace rather than add, so a fragment restored after recreation is swapped for a new
        // one instead of stacked beneath it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity; the item still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }

    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode ret = PlayMode.STREAM;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            // STREAM is used when nothing is stored; a stored string that is not a PlayMode name
            // makes valueOf throw.
            String playModeName = sp.getString("DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name());
            ret = PlayMode.valueOf(playModeName);
        }
        return ret;
    }

    protected Toolbar toolbar;
}
