/*
 * Inherits its tests from PodcastPageHost for one podcast page. It passes the page class, the
 * episode screen class, the title string resource, and the playlist manager's set and get methods
 * as method references.
 */
package com.mivorio.dev530702.app1075310;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Podcast_1579005931_b2fededc48 page and its episode screen (PodcastPageHost). */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1579005931_b2fededc48Test extends PodcastPageHost<Podcast_1579005931_b2fededc48, Podcast_1579005931_b2fededc48_Episode> {

    public Podcast_1579005931_b2fededc48Test() {
        super(Podcast_1579005931_b2fededc48.class, Podcast_1579005931_b2fededc48_Episode.class,
                R.string.Podcast_1579005931_b2fededc48_activity_title,
                Podcast_1579005931_b2fededc48_PlaylistManager::setCurrentPlaylist,
                Podcast_1579005931_b2fededc48_PlaylistManager::getCurrentPlaylist);
    }
}
