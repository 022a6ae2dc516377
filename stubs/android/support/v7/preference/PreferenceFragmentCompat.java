package android.support.v7.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for the support library's PreferenceFragmentCompat: inflates a res/xml preference
 * screen and shows it as a ListView of title + summary rows; tapping a row clicks its preference.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No sub-screens exist here, so there is never a root key.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** Adds the XML's preferences to this fragment's screen (made from the XML's PreferenceScreen tag). */
    public void addPreferencesFromResource(int preferencesResId) {
        Context context = getActivity();
        XmlResourceParser parser = context.getResources().getXml(preferencesResId);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName().substring(parser.getName().lastIndexOf('.') + 1);
                if ("PreferenceScreen".equals(name)) {
                    // Only the first PreferenceScreen tag makes the screen. Later ones are skipped
                    // and their children join the same flat list, unlike the library, which keeps
                    // nested screens as their own groups.
                    if (preferenceScreen == null) {
                        preferenceScreen = new PreferenceScreen(context, parser);
                    }
                } else if ("ListPreference".equals(name)) {
                    preferenceScreen.addPreference(new ListPreference(context, parser));
                } else {
                    // Any other tag becomes a plain Preference row here, whereas the library
                    // builds the class that the tag names.
                    preferenceScreen.addPreference(new Preference(context, parser));
                }
            }
        } catch (XmlPullParserException e) {
            throw new InflateException(e);
        } catch (IOException e) {
            throw new InflateException(e);
        } finally {
            parser.close();
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ListView of rows stands in for the RecyclerView that the library's fragment shows.
        ListView listView = new ListView(getActivity());
        preferenceScreen.adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return preferenceScreen.preferences.size();
            }

            @Override
            public Object getItem(int position) {
                return preferenceScreen.preferences.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                Preference preference = preferenceScreen.preferences.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
                return row;
            }
        };
        listView.setAdapter(preferenceScreen.adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                preferenceScreen.preferences.get(position).onClick();
            }
        });
        return listView;
    }
}
