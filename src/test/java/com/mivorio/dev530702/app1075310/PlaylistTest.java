package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "tone_" + i + ".wav";
        }
        return new Playlist.PlaylistExpander(id, null).addTracks(files, files, files, files).build();
    }

    @Test
    public void pageArraysBuildTheTracksInOrder() {
        // As Audio629588.onCreate builds its (not expandable) playlist.
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(Playlist.isExpandable(context, R.array.Audio629588_track_types, R.array.Audio629588_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast40149_track_types, R.array.Podcast40149_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio629588/playlist_0";
        Playlist playlist = expander.fromResources(context, R.array.Audio629588_track_files, R.array.Audio629588_track_titles,
                R.array.Audio629588_track_descriptions, R.array.Audio629588_track_types).build();

        Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.Audio629588_track_files);
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(res.getStringArray(R.array.Audio629588_track_titles)[i], item.title);
            assertEquals(res.getStringArray(R.array.Audio629588_track_descriptions)[i], item.description);
            assertEquals(AudioItem.Type.ASSET, item.type);
        }
        assertEquals("Audio629588", playlist.folder);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("P/list", 3);
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(null, playlist.getCurrentItem());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenSequentialResumesListOrder() {
        Playlist playlist = playlist("P/list", 5);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        for (int i = 1; i < 5; i++) {
            playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void samePlaylistMeansSameId() {
        Playlist a = playlist("P/list", 2);
        assertTrue(a.isSamePlaylist(playlist("P/list", 3)));
        assertFalse(a.isSamePlaylist(playlist("P/other", 2)));
        assertFalse(a.isSamePlaylist(null));
        assertTrue(a.hasSameTracks(playlist("P/other", 2)));
        assertFalse(a.matches(playlist("P/list", 2)));
    }
}
