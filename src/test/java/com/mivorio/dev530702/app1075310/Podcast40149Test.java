package com.mivorio.dev530702.app1075310;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Podcast40149 page and its episode screen (PodcastPageHost): its rows' Share names the podcast first. */
@RunWith(RobolectricTestRunner.class)
public class Podcast40149Test extends PodcastPageHost<Podcast40149, Podcast40149_Episode> {

    /**
     * Runs the shared tests against this page, its episode screen, its title and its playlist
     * manager's current playlist.
     */
    public Podcast40149Test() {
        super(Podcast40149.class, Podcast40149_Episode.class, R.string.Podcast40149_activity_title,
                Podcast40149_PlaylistManager::setCurrent, Podcast40149_PlaylistManager::getLoadedPlaylist);
        // The firstEpisodeShare(true) order.
        rowSharePodcastFirst = true;
    }
}
