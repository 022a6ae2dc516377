/*
 * Robolectric tests for the per-screen playlist manager services, fed the same intents the screens
 * send. Each manager is created for its intent, and onHandleIntent is then called directly, so the
 * work runs on the test thread. Tests read the outcome from recorded local broadcasts, the
 * managers' static playlists and their stored status. One test also starts AudioService instances
 * waiting on a playlist and a local PodcastHost serving the feeds. Receivers, services and every
 * static playlist are reset in tearDown.
 */
package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/** Drives the playlist managers with the intents the screens send, as the framework would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * APP prefixes actions, broadcasts and AudioService extras; EXTRA prefixes the managers' own
     * extras.
     */
    private static final String APP = "com.mivorio.dev530702.app1075310.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents are kept in arrival order, across every screen a test listens to.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Ended in tearDown: the support LocalBroadcastManager and the managers' playlists outlive a test. */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Each created service is destroyed in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Each of the four managers has its own setter for its static playlist, and each one is
        // cleared here.
        Podcast40149_PlaylistManager.setCurrent(null);
        Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(null);
        Audio629588_PlaylistManager.setCurrentPlaylist(null);
        Audio629590_PlaylistManager.setLoadedPlaylist(null);
    }

    /** A manager as the framework creates it for an intent. */
    private <T extends Service> T create(Class<T> type, Intent intent) {
        // The service is only created, never started, and the test calls onHandleIntent itself.
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        return service.get();
    }

    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // For example, screen "Audio629588" listens for APP +
            // "Audio629588.PlaylistManager.broadcast.PLAYLIST_SAVED".
            filter.addAction(APP + screen + ".PlaylistManager.broadcast." + name);
        }
        // The filter includes DEFAULT so that broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The broadcast names received, in order. */
    private List<String> received() {
        // Idling first delivers any broadcasts still queued on the main looper before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so "...broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** As the screens' expandPlaylist: the seed playlist, then EXPAND with the page's arrays. */
    private static Intent expandIntent(String screen, int files, int titles, int descriptions, int types) {
        // Extras give the resource ids of four parallel string arrays, a file name such as
        // "Podcast40149_playlist.json", and a request to save once expanded.
        Intent intent = new Intent(APP + screen + ".PlaylistManager.action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Intent loadIntent(String screen, long maxAge) {
        Intent intent = new Intent(APP + screen + ".PlaylistManager.action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        // The maximum age is in ms; 86400000 is one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandOfAnUnreachableFeedEndsInError() {
        // No podcast host is running.
        listen("Podcast_1579005931_b2fededc48");
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Podcast_1579005931_b2fededc48/podcast_playlist_3";
        // The seed carries only an id; expanding is expected to fill in its tracks.
        Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent intent = expandIntent("Podcast_1579005931_b2fededc48",
                R.array.Podcast_1579005931_b2fededc48_track_files, R.array.Podcast_1579005931_b2fededc48_track_titles,
                R.array.Podcast_1579005931_b2fededc48_track_descriptions, R.array.Podcast_1579005931_b2fededc48_track_types);

        create(Podcast_1579005931_b2fededc48_PlaylistManager.class, intent).onHandleIntent(intent);

        // Failure yields one ERROR and no PLAYLIST_EXPANDED or PLAYLIST_SAVED.
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The failure is also stored, so it can be read back through getStatus.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast_1579005931_b2fededc48_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandAfterACancelReportsTheCancelAlone() {
        listen("Podcast40149");
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Podcast40149/podcast_playlist_2";
        Podcast40149_PlaylistManager.setCurrent(seed.build());
        Intent intent = expandIntent("Podcast40149", R.array.Podcast40149_track_files, R.array.Podcast40149_track_titles,
                R.array.Podcast40149_track_descriptions, R.array.Podcast40149_track_types);
        Podcast40149_PlaylistManager manager = create(Podcast40149_PlaylistManager.class, intent);

        // CANCEL arrives through onStartCommand first. The EXPAND that follows then ends with a
        // single ERROR carrying CANCELLED_EXPANDING, and readStatus returns the same value.
        manager.onStartCommand(new Intent(APP + "Podcast40149.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(intent);

        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast40149_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandHandsAWaitingServiceTheExpandedTracks() throws Exception {
        // A service waits on each page's playlist, as after a download's autoplay; the manager's expand hands it over.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] screens = {"Audio629588", "Audio629590"};
        String[] ids = {"Audio629588/playlist_0", "Audio629590/playlist_1"};
        int[][] arrays = {{R.array.Audio629588_track_files, R.array.Audio629588_track_titles, R.array.Audio629588_track_descriptions,
                R.array.Audio629588_track_types}, {R.array.Audio629590_track_files, R.array.Audio629590_track_titles,
                R.array.Audio629590_track_descriptions, R.array.Audio629590_track_types}};
        // The loop runs twice, once per Audio screen. arrays[i] holds that screen's files, titles,
        // descriptions and types ids.
        for (int i = 0; i < 2; i++) {
            AssetFileDescriptor afd = app.getAssets().openFd(screens[i] + "/tone_b.wav");
            // tone_b is index 1, the track PLAY asks for. A preparation delay of 0 lets it prepare
            // at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
            afd.close();
            AudioService audio = create(AudioService.class, new Intent());
            // PLAY names a playlist id and track 1 but supplies no playlist, so the service waits
            // for that id.
            audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(APP + "extra.TRACK_INDEX", 1)
                    .putExtra(APP + "extra.PLAYLIST_ID", ids[i]), 0, 1);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.id = ids[i];
            Playlist seed = expander.build();
            // Both managers get the same seed each round, but only the manager for screens[i] is
            // run.
            Audio629588_PlaylistManager.setCurrentPlaylist(seed);
            Audio629590_PlaylistManager.setLoadedPlaylist(seed);
            Intent intent = expandIntent(screens[i], arrays[i][0], arrays[i][1], arrays[i][2], arrays[i][3]);

            Playlist expanded;
            if (i == 0) {
                create(Audio629588_PlaylistManager.class, intent).onHandleIntent(intent);
                expanded = Audio629588_PlaylistManager.getCurrentPlaylist();
            } else {
                create(Audio629590_PlaylistManager.class, intent).onHandleIntent(intent);
                expanded = Audio629590_PlaylistManager.getLoadedPlaylist();
            }
            // Runs the handover posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();

            // The service must hold the very object the manager expanded, not a copy.
            assertSame(expanded, audio.getPlaylist());
            // The current item is the second title from the page's titles array, matching
            // TRACK_INDEX 1.
            assertEquals(app.getResources().getStringArray(arrays[i][1])[1], audio.getCurrentItem().title);
        }

        // The podcast pages' managers expand theirs from the feed.
        PodcastHost host = new PodcastHost(18089);
        host.start();
        try {
            // A single player, created with a null intent, serves both podcast pages in turn.
            AudioService player = create(AudioService.class, null);
            for (String page : new String[] {"Podcast40149", "Podcast_1579005931_b2fededc48"}) {
                // Media info for each page's episode_2 URL lets the player prepare the track it
                // waits on.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18089/" + page + "/episode_2.wav"),
                        new ShadowMediaPlayer.MediaInfo(3000, 0));
            }
            Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
            seed.id = "Podcast40149/podcast_playlist_2";
            Podcast40149_PlaylistManager.setCurrent(seed.build());
            player.onStartCommand(new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
                    .putExtra(APP + "extra.PLAYLIST_ID", seed.id).putExtra(APP + "extra.TRACK_INDEX", 1), 0, 1);
            Intent intent = expandIntent("Podcast40149", R.array.Podcast40149_track_files, R.array.Podcast40149_track_titles,
                    R.array.Podcast40149_track_descriptions, R.array.Podcast40149_track_types);
            create(Podcast40149_PlaylistManager.class, intent).onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            // The manager's playlist is set through setCurrent but read back through
            // getLoadedPlaylist.
            assertSame(Podcast40149_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());

            // The same expander is reused, with its id switched to the second page's playlist.
            seed.id = "Podcast_1579005931_b2fededc48/podcast_playlist_3";
            Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(seed.build());
            player.onStartCommand(new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
                    .putExtra(APP + "extra.PLAYLIST_ID", seed.id).putExtra(APP + "extra.TRACK_INDEX", 1), 0, 2);
            intent = expandIntent("Podcast_1579005931_b2fededc48",
                    R.array.Podcast_1579005931_b2fededc48_track_files, R.array.Podcast_1579005931_b2fededc48_track_titles,
                    R.array.Podcast_1579005931_b2fededc48_track_descriptions, R.array.Podcast_1579005931_b2fededc48_track_types);
            create(Podcast_1579005931_b2fededc48_PlaylistManager.class, intent).onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(Podcast_1579005931_b2fededc48_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        } finally {
            host.stop();
        }
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() {
        listen("Audio629588");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio629588/playlist_0";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.className = APP + "Audio629588";
        // fromResources fills the tracks from the page's four arrays. Current index, repeat mode
        // and className are set so the round trip can check each of them.
        Playlist playlist = expander.fromResources(app, R.array.Audio629588_track_files, R.array.Audio629588_track_titles,
                R.array.Audio629588_track_descriptions, R.array.Audio629588_track_types).build();
        playlist.setCurrentIndex(1);
        Audio629588_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(APP + "Audio629588.PlaylistManager.action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "Audio629588_playlist.json");
        // SAVE writes the current playlist to the named file in the app's files directory, as the
        // load below reads it back from there.
        create(Audio629588_PlaylistManager.class, save).onHandleIntent(save);

        // The file was just written, so it is well within the one-day maximum age.
        Intent load = loadIntent("Audio629588", 86400000L);
        create(Audio629588_PlaylistManager.class, load).onHandleIntent(load);

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received());
        Playlist loaded = Audio629588_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new object that matches by id and tracks rather than by identity.
        assertNotSame(playlist, loaded);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertTrue(loaded.hasSameTracks(playlist));
        assertEquals(playlist.getItem(1).title, loaded.getItem(1).title);
        assertEquals(AudioItem.Type.ASSET, loaded.getItem(1).type);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.className, loaded.className);
        // A load within the maximum age leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio629588_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
        listen("Audio629590");
        // Two days old is older than the one-day maximum age, so the load reports STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Audio629590_playlist.json"));
        // The file is a minimal save: a timestamp plus a playlist that has only an id.
        out.write(("{\"timestamp\":" + twoDaysAgo + ",\"playlist\":{\"id\":\"Audio629590/playlist_1\"}}").getBytes("UTF-8"));
        out.close();
        Intent load = loadIntent("Audio629590", 86400000L);
        create(Audio629590_PlaylistManager.class, load).onHandleIntent(load);

        // With the file gone, the same LOAD reports NOT_FOUND.
        new File(app.getFilesDir(), "Audio629590_playlist.json").delete();
        create(Audio629590_PlaylistManager.class, load).onHandleIntent(load);

        // Both outcomes send PLAYLIST_NOT_LOADED; only the STATUS extra tells them apart.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), received());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }
}
