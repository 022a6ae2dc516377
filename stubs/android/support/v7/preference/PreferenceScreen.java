package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the support library's PreferenceScreen: the list of preferences a screen shows. */
public class PreferenceScreen extends Preference {

    final List<Preference> preferences = new ArrayList<>();
    BaseAdapter adapter;

    PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Searches only this flat list, whereas the library's version also searches nested groups.
     */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (TextUtils.equals(key, preference.key)) {
                return preference;
            }
        }
        return null;
    }

    void addPreference(Preference preference) {
        preference.parent = this;
        preferences.add(preference);
    }
}
