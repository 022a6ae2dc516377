package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's ListPreference: its value lives in the default
 * SharedPreferences under its key (the XML default while none is stored); a tap opens a
 * single-choice dialog that stores the chosen value.
 */
public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0));
        entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
        CharSequence value = text(context, attrs, "defaultValue");
        defaultValue = value == null ? null : value.toString();
    }

    /** The entry shown for the stored value, or null when there is no value. */
    public CharSequence getEntry() {
        // The XML default is only read here, never stored as the library does.
        int index = indexOfValue(preferences().getString(key, defaultValue));
        return index < 0 ? null : entries[index];
    }

    @Override
    void onClick() {
        final SharedPreferences sp = preferences();
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, indexOfValue(sp.getString(key, defaultValue)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores at once without asking a change listener, unlike the
                                // library.
                                sp.edit().putString(key, entryValues[which].toString()).apply();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private int indexOfValue(String value) {
        for (int i = 0; value != null && i < entryValues.length; i++) {
            if (value.contentEquals(entryValues[i])) {
                return i;
            }
        }
        return -1;
    }
}
