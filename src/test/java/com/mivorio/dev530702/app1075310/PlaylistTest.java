/*
 * Checks that SHUFFLE mode, from a shuffled order, reaches five distinct indices over five tracks
 * and then runs out to -1. It also checks that SEQUENTIAL mode then steps from index 3 to 4 on a
 * manual advance.
 */
package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "tone_" + i + ".wav";
        }
        // The same names array fills all four addTracks arguments, and the second expander
        // argument is null.
        return new Playlist.PlaylistExpander(id, null).addTracks(files, files, files, files).build();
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
        // One more advance, past the fifth track, leaves no current track.
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, playlist.getCurrentIndex());
    }
}
