package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowItemsAndHandTapAndLongPressToTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander("Test/playlist_0", "Test")
                .addTracks(new String[] {"a.wav", "b.wav"}, new String[] {"Tone A", "Tone B"},
                        new String[] {"First", "Second"}, new String[] {"asset", "asset"})
                .build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        final List<Integer> clicked = new ArrayList<>();
        final List<Object> menus = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setAdapter(new PlaylistAdapter(activity, clicked::add,
                (ContextMenu menu, int position) -> {
                    menus.add(menu);
                    menus.add(position);
                }, playlist, R.layout.audio_list_row_audio629588));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup list = (ViewGroup) recycler.getChildAt(0);
        assertEquals(2, list.getChildCount());
        assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.status_text)).getText().toString());
        assertEquals("Tone B", ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText().toString());
        assertEquals(activity.getString(R.string.status_playing),
                ((TextView) list.getChildAt(1).findViewById(R.id.status_text)).getText().toString());

        list.getChildAt(1).performClick();
        assertEquals(1, (int) clicked.get(0));

        list.getChildAt(1).performLongClick();
        assertNotNull(menus.get(0));
        assertEquals(1, menus.get(1));
    }
}
