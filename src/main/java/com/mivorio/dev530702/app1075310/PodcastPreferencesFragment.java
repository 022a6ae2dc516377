package com.mivorio.dev530702.app1075310;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast settings and keeps each list preference's summary equal to its chosen entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The listener is held only between onResume and onPause so changes are not delivered to a
     * fragment that is off screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the play mode summary on resume, since changes made while paused were not
        // heard; it fails if no value was ever chosen.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Must run after super.onCreate, which creates the preference manager; otherwise it throws.
     */
    @Override
    public final void a() {
        // Inflates the preference screen, then keeps a reference to the play mode list
        final PreferenceScreen screen;
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        screen = this.a.a(d_3, b());
        boolean rc;
        PreferenceManager _prefMgr;
        _prefMgr = this.a;
        if (screen != _prefMgr.c) {
            if (_prefMgr.c != null) {
                _prefMgr.c.l();
            }
            _prefMgr.c = screen;
            rc = true;
        } else {
            rc = false;
        }
        // Binding of the new screen is scheduled only when it actually changed, and only one
        // message is queued at a time.
        if (rc && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        playModePreference = (ListPreference) b().c(
                "DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Keys that are not list preferences on this screen are ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            CharSequence selectedValue = listPref.f();
            preference.a(selectedValue);
        }
    }

    private ListPreference playModePreference;

}
