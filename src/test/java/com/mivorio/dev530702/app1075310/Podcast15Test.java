package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Podcast_1579005931_b2fededc48 page and its episode screen, started as the launcher starts them,
 * with the podcast-host replacement serving the feed on loopback (see PodcastPageHost).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast15Test extends PodcastPageHost<Podcast_1579005931_b2fededc48, Podcast_1579005931_b2fededc48_Episode> {
    private static final String PAGE = "Podcast_1579005931_b2fededc48";

    /** Started FileDownloader intents, run when the test says so. */
    private final List<Intent> downloads = new ArrayList<>();

    public Podcast15Test() {
        super(Podcast_1579005931_b2fededc48.class, Podcast_1579005931_b2fededc48_Episode.class,
                Podcast_1579005931_b2fededc48_PlaylistManager::setCurrentPlaylist);
    }

    @Override
    boolean take(Intent intent) {
        return intent.getComponent().getClassName().equals(FileDownloader.class.getName()) && downloads.add(intent);
    }

    /** Taps the episode screen's play button; lets playback run for the given time. */
    private void play(Duration time) {
        episode.findViewById(R.id.play).performClick();
        run();
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** As the page opens an episode: its playlist published through the manager, then TRACK_INDEX. */
    private void openEpisodeOf(String uri) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = PAGE + "/podcast_playlist_3";
        Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(expander.addTracks(new String[] {uri},
                new String[] {"Episode 3"}, new String[] {"A third episode"}, new String[] {"remote"}).build());
        openEpisode(new Intent(app, Podcast_1579005931_b2fededc48_Episode.class).putExtra("TRACK_INDEX", 0));
    }

    private void menu(int id) {
        menu(page, id);
    }

    @Test
    public void pageOpensLoadsItsFeedAndListsTheEpisodes() throws Exception {
        launch();

        assertEquals(page.getString(R.string.Podcast_1579005931_b2fededc48_activity_title), page.getTitle().toString());
        assertEquals(2, list().getCount());
        assertEquals("Episode 1: A", text(row(0), R.id.title_text));
        assertEquals("A two second tone (A4).", text(row(0), R.id.description_text));
        assertEquals("", text(row(0), R.id.status_text));
        assertEquals("Episode 2: E", text(row(1), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Podcast_1579005931_b2fededc48_PlaylistManager.getStatus(page));
    }

    @Test
    public void refreshFetchesTheFeedAgainWithTheSpinnerShowing() throws Exception {
        launch();
        Playlist before = Podcast_1579005931_b2fededc48_PlaylistManager.getCurrentPlaylist();
        MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(X + PAGE + ".PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        assertTrue(refresh.isActionViewExpanded());
        run();

        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, Podcast_1579005931_b2fededc48_PlaylistManager.getCurrentPlaylist());
        assertEquals(2, list().getCount());
        assertEquals("Episode 1: A", text(row(0), R.id.title_text));
    }

    @Test
    public void onReturnWithinADayTheSavedPlaylistIsUsed() throws Exception {
        launch();
        controller.pause().stop();
        run();
        Playlist before = Podcast_1579005931_b2fededc48_PlaylistManager.getCurrentPlaylist();
        // No feed can be fetched now.
        host.stop();
        host = null;
        controller.restart().resume();
        run();

        assertNotSame(before, Podcast_1579005931_b2fededc48_PlaylistManager.getCurrentPlaylist());
        assertEquals(2, list().getCount());
        assertEquals("Episode 2: E", text(row(1), R.id.title_text));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenWithTitleDateDurationAndDescription() throws Exception {
        launch();
        openEpisode(1);
        View screen = episode.getWindow().getDecorView();

        assertEquals("Episode 2: E", text(screen, R.id.title_text));
        assertEquals(episode.getString(R.string.x_of_y, 2, 2), text(screen, R.id.track_text));
        long published = DateParser.parse("Mon, 09 Dec 2024 10:00:00 +0000").getTime();
        assertEquals(DateUtils.getRelativeTimeSpanString(published, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
                        | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(screen, R.id.date_text));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals("A three second tone (E5).", text(screen, R.id.description_text));
    }

    @Test
    public void playStreamsTheEpisodeInStreamMode() throws Exception {
        launch();
        openEpisode(0);
        play(Duration.ofMillis(1000));

        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals(EP1, player.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("0:01", shown(R.id.time_current));
        assertTrue(downloads.isEmpty());
    }

    @Test
    public void withDownloadFirstPlayDownloadsThenPlaysTheDownloadedFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        launch();
        openEpisode(0);
        play(Duration.ZERO);
        assertFalse(player.isPlaying());
        assertEquals(1, downloads.size());
        handle(downloads.remove(0));
        run();
        String path = cache.getFilePath(EP1);
        assertTrue(new File(path).exists());
        assertEquals(episode.getString(R.string.status_downloaded), shown(R.id.status_text));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        play(Duration.ofMillis(500));
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingCachedFile());
    }

    @Test
    public void pauseSeekBarRewindAndStopWork() throws Exception {
        launch();
        openEpisode(1);
        play(Duration.ofMillis(1000));
        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        play(Duration.ZERO);
        assertTrue(player.isPlaying());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", shown(R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());
        shadowOf(episode).clickMenuItem(R.id.stop);
        run();
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", shown(R.id.time_current));
    }

    @Test
    public void downloadProgressShowsWhileDownloadingAndCancelDownloadStopsIt() throws Exception {
        // An episode big enough for progress reports (one every 2 MiB), sent once the start is shown
        // (else the start's status may land after the report) and held after the first report.
        byte[] body = new byte[3 * 1024 * 1024];
        int first = 2 * 1024 * 1024 + 1;
        CountDownLatch send = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        HttpServer big = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        big.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                send.await(10, TimeUnit.SECONDS);
                out.write(body, 0, first);
                out.flush();
                go.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            } catch (IOException | InterruptedException e) {
                // The downloader stopped reading.
            }
        });
        big.start();
        try {
            String url = "http://127.0.0.1:" + big.getAddress().getPort() + "/big.wav";
            openEpisodeOf(url);
            shadowOf(episode).clickMenuItem(R.id.download);
            run();
            // The downloader's own worker thread.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, downloads.remove(0)).create().startCommand(0, 1);
            services.add(downloader);
            for (int i = 0; i < 500 && cache.getStatus(url) != CacheItem.CacheState.DOWNLOADING; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            send.countDown();
            View progress = episode.findViewById(R.id.download_progress);
            waitFor(() -> progress.getVisibility() == View.VISIBLE);

            assertEquals(View.VISIBLE, progress.getVisibility());
            assertEquals(TimeFormatter.formatDownloadProgress(episode, first, body.length, episode.getString(R.string.downloading_x_of_y_bytesize)),
                    shown(R.id.status_text));
            assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
            shadowOf(episode).clickMenuItem(R.id.cancel_download);
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals(episode.getString(R.string.status_cancelled), shown(R.id.status_text));
        } finally {
            send.countDown();
            go.countDown();
            big.stop(0);
        }
    }

    @Test
    public void episodeOptionsDownloadShareAndSettingsAndDeleteAsItsConditionAllows() throws Exception {
        launch();
        openEpisode(0);
        Menu menu = optionsMenu(episode);
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.cancel_download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.download);
        run();
        menu = optionsMenu(episode);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());
        handle(downloads.remove(0));
        run();
        assertTrue(cache.isDownloaded(EP1));
        menu = optionsMenu(episode);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.cancel_download).isVisible());
        // Delete is shown only for a downloadable item that is downloaded, which never holds.
        assertFalse(menu.findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Episode 1: A (Local podcast host, " + PAGE + " tones, ") && text.endsWith(") " + EP1));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailingDownloadShowsTheErrorOnTheEpisodeScreen() throws Exception {
        openEpisodeOf("http://localhost:18089/" + PAGE + "/episode_3.wav");
        shadowOf(episode).clickMenuItem(R.id.download);
        run();
        handle(downloads.remove(0));
        run();

        // The downloader's message is shown, then the cache's ERROR status replaces it, as written.
        assertEquals(episode.getString(R.string.status_error), shown(R.id.status_text));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus("http://localhost:18089/" + PAGE + "/episode_3.wav"));
    }

    @Test
    public void listOptionsShareRepeatShuffleGoToCurrentTrackStopAndSettings() throws Exception {
        launch();
        contextMenu(1, R.string.audio_context_menu_stream);
        assertTrue(player.isPlaying());

        menu(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(page.getString(R.string.listening_to, "Episode 2: E") + " " + EP2, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        // The shuffle items have no effect, as written.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertTrue(optionsMenu(page).findItem(R.id.goto_current_track).isVisible());
        menu(R.id.goto_current_track);
        Intent current = shadowOf(page).getNextStartedActivity();
        assertEquals(Podcast_1579005931_b2fededc48_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        menu(R.id.stop);
        assertTrue(player.isStopped());
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowContextMenuStreamsPausesRewindsStopsSharesAndDownloads() throws Exception {
        launch();
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_stream, R.string.audio_context_menu_share), contextMenu(0, 0));
        contextMenu(0, R.string.audio_context_menu_stream);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(player.isStreaming() && player.isPlaying());
        contextMenu(0, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        contextMenu(0, R.string.audio_context_menu_rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition());
        contextMenu(0, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals(page.getString(R.string.listening_to, "Episode 1: A (Local podcast host, " + PAGE + " tones, "
                + DateUtils.formatDateTime(page, DateParser.parse("Mon, 02 Dec 2024 10:00:00 +0000").getTime(), 524304)
                + ") " + EP1), shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(0, R.string.audio_context_menu_download);
        handle(downloads.remove(0));
        run();
        assertEquals(page.getString(R.string.status_downloaded), text(row(0), R.id.status_text));
    }

    @Test
    public void rowContextMenuDownloadsAndPlaysThenPlaysAndDeletesTheDownload() throws Exception {
        launch();
        contextMenu(1, R.string.audio_context_menu_download_and_play);
        String path = cache.getFilePath(EP2);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        handle(downloads.remove(0));
        run();
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingCachedFile());
        assertEquals(EP2, player.getCurrentItem().uri);

        contextMenu(1, R.string.audio_context_menu_stop);
        assertEquals(titles(R.string.audio_context_menu_play, R.string.audio_context_menu_delete,
                R.string.audio_context_menu_share), contextMenu(1, 0));
        contextMenu(1, R.string.audio_context_menu_play);
        assertTrue(player.isPlayingCachedFile());
        contextMenu(1, R.string.audio_context_menu_delete);
        waitFor(() -> !cache.isDownloaded(EP2));
        assertFalse(cache.isDownloaded(EP2));
        assertFalse(new File(path).exists());
        assertEquals(page.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }
}
