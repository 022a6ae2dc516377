package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for the support library's Preference: holds key, title and summary read from the preferences XML. */
public class Preference {

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    PreferenceScreen parent;

    Preference(Context context, AttributeSet attrs) {
        this.context = context;
        CharSequence keyText = text(context, attrs, "key");
        key = keyText == null ? null : keyText.toString();
        title = text(context, attrs, "title");
        summary = text(context, attrs, "summary");
    }

    /** Shows the new summary in the row at once. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (parent != null && parent.adapter != null) {
            parent.adapter.notifyDataSetChanged();
        }
    }

    /** Called when the row is tapped; a plain preference does nothing. */
    void onClick() {
    }

    /** An android: attribute as text, whether written as a resource reference or inline. */
    static CharSequence text(Context context, AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }
}
