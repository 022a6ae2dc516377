package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Podcast40149 page and its episode screen, started as the launcher starts the page, with the
 * podcast host replacement serving the feed on loopback (see PodcastPageHost).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast40149Test extends PodcastPageHost<Podcast40149, Podcast40149_Episode> {

    /** The playlist manager actions the page sent, in order. */
    private final List<String> managerActions = new ArrayList<>();
    /** Set to run FileDownloader on its own worker thread, as the framework does, instead of inline. */
    private ServiceController<FileDownloader> downloader;
    private boolean downloadInBackground;
    /** A test's own receiver, unregistered at the end. */
    private BroadcastReceiver receiver;

    public Podcast40149Test() {
        super(Podcast40149.class, Podcast40149_Episode.class, Podcast40149_PlaylistManager::setCurrent);
    }

    @After
    public void unregister() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    /** Notes the manager's actions; takes FileDownloader's intents to its worker thread once set to. */
    @Override
    boolean take(Intent intent) {
        String type = intent.getComponent().getClassName();
        if (type.equals(Podcast40149_PlaylistManager.class.getName())) {
            managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        if (!downloadInBackground || !type.equals(FileDownloader.class.getName())) {
            return false;
        }
        if (downloader == null) {
            downloader = service(FileDownloader.class, intent).startCommand(0, 1);
        } else {
            downloader.withIntent(intent).startCommand(0, 2);
        }
        return true;
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private String started(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getStringExtra(Intent.EXTRA_TEXT)
                : intent.getComponent().getClassName();
    }

    @Test
    public void pageLoadsFeedThroughManagerListsEpisodesAndRefreshFetchesAgain() {
        launch();

        // No saved playlist yet: the load finds none, so the feed is fetched (expanded) and saved.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(2, list().getCount());
        assertEquals("Episode 1: A", text(row(0), R.id.title_text));
        assertEquals("A three second tone (E5).", text(row(1), R.id.description_text));
        assertEquals("", text(row(0), R.id.status_text));
        assertEquals(PlaylistStatus.SAVED, Podcast40149_PlaylistManager.readStatus(page));

        menu(page, R.id.refresh);
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), managerActions);
        assertEquals("Episode 2: E", text(row(1), R.id.title_text));
    }

    @Test
    public void returnWithinADayUsesSavedPlaylist() {
        launch();
        controller.pause().stop();
        run();
        managerActions.clear();
        controller.restart().start().resume();
        run();
        assertTrue(managerActions.contains("LOAD") && !managerActions.contains("EXPAND"));
        assertEquals("Episode 2: E", text(row(1), R.id.title_text));

        controller.pause().stop().destroy();
        screens.remove(controller);
        managerActions.clear();
        launch();
        assertTrue(managerActions.contains("LOAD") && !managerActions.contains("EXPAND"));
        assertEquals(2, list().getCount());
    }

    @Test
    public void tappingEpisodeOpensEpisodeScreenWithItsDetails() {
        launch();
        openEpisode(1);

        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2: E", shown(R.id.title_text));
        assertEquals(episode.getString(R.string.x_of_y, 2, 2), shown(R.id.track_text));
        assertTrue(shown(R.id.date_text).contains("2024"));
        assertEquals("0:03", shown(R.id.time_total));
        assertEquals("A three second tone (E5).", shown(R.id.description_text));
    }

    @Test
    public void playStreamsInStreamModeAndPauseSeekRewindStopWork() {
        launch();
        openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        run();

        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals("Episode 2: E", player.getCurrentItem().title);
        assertEquals(episode.getString(R.string.status_playing), shown(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(player.isPaused());
        assertEquals(episode.getString(R.string.status_paused), shown(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertEquals(1500, player.getCurrentPosition());
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals(1500, cache.getProgress(EP2));

        menu(episode, R.id.rewind);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());

        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(player.isPlaying());
        menu(episode, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", shown(R.id.time_current));
    }

    @Test
    public void downloadFirstPlayDownloadsThenPlaysTheDownloadedFile() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        launch();
        openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        run();

        assertTrue(cache.isDownloaded(EP1));
        assertFalse(player.isPlaying());
        assertEquals(episode.getString(R.string.status_downloaded), shown(R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingCachedFile());
        assertEquals("Episode 1: A", player.getCurrentItem().title);
    }

    @Test
    public void downloadOptionShowsProgressWhileDownloadingAndCancelStopsIt() throws Exception {
        // A large episode (3 MiB) whose host pauses after 2.5 MiB, so the download is seen in flight.
        CountDownLatch go = new CountDownLatch(1);
        HttpServer big = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        big.createContext("/", exchange -> {
            byte[] body = new byte[3 * 1024 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 5 * 512 * 1024);
                out.flush();
                go.await(10, TimeUnit.SECONDS);
                out.write(body, 5 * 512 * 1024, body.length - 5 * 512 * 1024);
            } catch (Exception e) {
                // The downloader stopped reading.
            }
        });
        big.start();
        String url = "http://127.0.0.1:" + big.getAddress().getPort() + "/big.wav";
        try {
            launch();
            Podcast40149_PlaylistManager.getLoadedPlaylist().getItem(0).uri = url;
            openEpisode(0);
            Menu menu = optionsMenu(episode);
            assertTrue(menu.findItem(R.id.download).isVisible());
            assertFalse(menu.findItem(R.id.cancel_download).isVisible());

            downloadInBackground = true;
            menu(episode, R.id.download);
            ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
            waitFor(() -> progress.getVisibility() == View.VISIBLE);
            assertEquals(3072, progress.getMax());
            assertTrue(shown(R.id.status_text).startsWith("Downloading"));
            menu = optionsMenu(episode);
            assertTrue(menu.findItem(R.id.cancel_download).isVisible());
            assertFalse(menu.findItem(R.id.download).isVisible());

            menu(episode, R.id.cancel_download);
            go.countDown();
            waitFor(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
            assertEquals(episode.getString(R.string.status_cancelled), shown(R.id.status_text));
            assertEquals(View.GONE, progress.getVisibility());
            assertFalse(cache.isDownloaded(url));
        } finally {
            go.countDown();
            big.stop(0);
        }
    }

    @Test
    public void episodeOptionsShareSettingsAndDeleteAsItsConditionAllows() {
        launch();
        openEpisode(0);

        // Delete needs an episode both downloadable and downloaded, which never holds.
        assertFalse(optionsMenu(episode).findItem(R.id.delete).isVisible());
        menu(episode, R.id.download);
        assertTrue(cache.isDownloaded(EP1));
        Menu menu = optionsMenu(episode);
        assertFalse(menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());

        menu(episode, R.id.share);
        String shared = started(episode);
        assertTrue(shared.startsWith(episode.getString(R.string.listening_to, "Episode 1: A (Local podcast host, ")));
        assertTrue(shared.endsWith(" " + EP1));
        menu(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(episode));
        // Up leads back to the list page the episode belongs to.
        menu(episode, android.R.id.home);
        assertEquals(Podcast40149.class.getName(), started(episode));
        assertTrue(episode.isFinishing());
    }

    @Test
    public void listOptionsShareRepeatShuffleGotoStopAndSettings() {
        launch();
        contextMenu(1, R.string.audio_context_menu_stream);
        assertTrue(player.isPlaying());

        menu(page, R.id.share);
        assertEquals(page.getString(R.string.listening_to, "Episode 2: E") + " " + EP2, started(page));
        menu(page, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The shuffle items are passed on unhandled and change nothing.
        menu(page, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        menu(page, R.id.goto_current_track);
        Intent current = shadowOf(page).getNextStartedActivity();
        assertEquals(Podcast40149_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        menu(page, R.id.stop);
        assertTrue(player.isStopped());
        menu(page, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(page));
    }

    @Test
    public void rowContextMenuOffersWhatTheRowAllows() throws Exception {
        launch();
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_stream, R.string.audio_context_menu_share), contextMenu(0, 0));

        contextMenu(0, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.isDownloaded(EP1));
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingCachedFile());
        assertEquals(page.getString(R.string.status_playing), text(row(0), R.id.status_text));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(titles(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete, R.string.audio_context_menu_share),
                contextMenu(0, R.string.audio_context_menu_pause));
        assertTrue(player.isPaused());
        contextMenu(0, R.string.audio_context_menu_rewind);
        assertEquals(0, player.getCurrentPosition());
        contextMenu(0, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
        contextMenu(0, R.string.audio_context_menu_delete);
        waitFor(() -> page.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.isDownloaded(EP1));

        contextMenu(1, R.string.audio_context_menu_download);
        assertTrue(cache.isDownloaded(EP2));
        contextMenu(1, R.string.audio_context_menu_share);
        assertTrue(started(page).endsWith(" " + EP2));
    }

    @Test
    public void failingDownloadShowsTheErrorOnTheEpisodeScreen() {
        launch();
        // The host has no such file and replies 404.
        Podcast40149_PlaylistManager.getLoadedPlaylist().getItem(0).uri = HOST + "missing.wav";
        openEpisode(0);
        // Notes what the screen shows as it takes the downloader's error (its receiver runs first).
        List<String> shownOnError = new ArrayList<>();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shownOnError.add(shown(R.id.status_text));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter(X + "FileDownloader.broadcast.ERROR"));
        menu(episode, R.id.download);

        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(HOST + "missing.wav"));
        assertEquals(Arrays.asList(episode.getString(R.string.error_message, "HTTP 404 Not Found: " + HOST + "missing.wav")), shownOnError);
        // The cache then reports the item's new state.
        assertEquals(episode.getString(R.string.status_error), shown(R.id.status_text));
    }

    @Test
    public void failedDeleteOfADownloadedEpisodeShowsItsErrorOnTheEpisodeScreen() throws Exception {
        launch();
        openEpisode(0);
        menu(episode, R.id.download);
        // A folder that is not empty, in the downloaded file's place, cannot be deleted.
        File file = new File(cache.getFilePath(EP1));
        assertTrue(file.delete() && new File(file, "kept").mkdirs());

        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.buttons), null);
        episode.onContextItemSelected(menu.findItem(Menu.FIRST + 18));
        String error = episode.getString(R.string.error_message, episode.getString(R.string.unable_to_delete_file, file.getPath()));
        waitFor(() -> error.equals(shown(R.id.status_text)));

        assertTrue(cache.isDownloaded(EP1));
    }
}
