/*
 * Checks the settings screen's default play mode. With nothing stored it is STREAM. The test then
 * picks "Download first" from the choice dialog and checks three results: the stored preference,
 * the list row's summary and getDefaultPlayMode all change. Last, clicking the toolbar's image
 * button must finish the screen.
 */
package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void settingsScreenStoresTheChosenPlayMode() {
        // This is read before any screen exists, so it shows the default when no play mode has
        // been stored.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Settings", screen.getActionBar().getTitle());
        ViewGroup content = screen.findViewById(R.id.podcast_pref_content);
        // r7's Fragment wraps its view in a NoSaveStateFrameLayout
        ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("Default play mode", row(list, android.R.id.text1));
        assertEquals("Stream", row(list, android.R.id.text2));

        // Clicking row 0 opens the choice dialog, and ShadowAlertDialog returns the last dialog
        // shown, so no handle to it is needed.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stream", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Download first", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        // Idling the main looper runs what the item click posted, so the stored value and the
        // rebound row are in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The stored value is the name DOWNLOAD, not the label "Download first" that the dialog
        // and the row show.
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download first", row(list, android.R.id.text2));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, and one of those clicks must finish
        // the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }

    /**
     * Reads the live first child of the list, so the row must already show its rebound text when
     * this is called.
     */
    private static String row(ListView list, int textId) {
        View row = list.getChildAt(0);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }
}
