package com.mivorio.dev530702.app1075310;

import android.content.SharedPreferences;
import android.os.Bundle;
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
        // heard; with no value chosen, the list's default value's entry is shown.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Runs from super.onCreate, which creates the preference manager.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the preference screen, then keeps a reference to the play mode list
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) getPreferenceScreen().findPreference(
                "DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Keys that are not list preferences on this screen are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            CharSequence selectedValue = listPref.getEntry();
            preference.setSummary(selectedValue);
        }
    }

    private ListPreference playModePreference;

}
