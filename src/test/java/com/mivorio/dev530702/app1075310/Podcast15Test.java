package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import podcasthost.PodcastHost;

/**
 * The Podcast_1579005931_b2fededc48 page and its episode screen, started as the launcher starts them,
 * with the podcast-host replacement serving the feed on loopback. Started services run as the framework
 * would run them: AudioService and AudioCacheService bound and commanded, IntentServices' work on the
 * calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast15Test {
    private static final String X = "com.mivorio.dev530702.app1075310.";
    private static final String PAGE = "Podcast_1579005931_b2fededc48";
    private static final String EP1 = "http://localhost:18089/" + PAGE + "/episode_1.wav";
    private static final String EP2 = "http://localhost:18089/" + PAGE + "/episode_2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private PodcastHost host;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Podcast_1579005931_b2fededc48> controller;
    private Podcast_1579005931_b2fededc48 page;
    private Podcast_1579005931_b2fededc48_Episode episode;
    /** Started FileDownloader intents, run when the test says so. */
    private final List<Intent> downloads = new ArrayList<>();
    /** Every screen and IntentService started, ended in tearDown: the support LocalBroadcastManager outlives a test. */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 18089 is fixed by the feed address; other tests use it too, so a busy port is retried.
        for (int i = 0; host == null; i++) {
            try {
                PodcastHost h = new PodcastHost(18089);
                h.start();
                host = h;
            } catch (BindException e) {
                if (i == 900) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Static state of an earlier test in this sandbox.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(PAGE + "_cache.dat", null);
        Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        if (host != null) {
            host.stop();
        }
        audio.destroy();
        cache.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(PAGE + "_cache.dat", null);
        Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Delivers started services until none is left (downloads only when runDownloads). */
    private void run(boolean runDownloads) throws Exception {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName()) && !runDownloads) {
                downloads.add(intent);
            } else {
                handle(intent);
            }
        } while (true);
    }

    private void run() throws Exception {
        run(true);
    }

    /** An IntentService's work, as its worker thread would do it. */
    private void handle(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        Service service = controller.get();
        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(service, intent);
    }

    /** Starts the page as the launcher does and lets it load its playlist. */
    private void launch() throws Exception {
        controller = Robolectric.buildActivity(Podcast_1579005931_b2fededc48.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screens.add(controller);
        page = controller.get();
        run();
    }

    private ListView list() {
        return (ListView) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
    }

    private View row(int index) {
        return list().getAdapter().getView(index, null, list());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps an episode row and starts the screen the page asked for. */
    private void openEpisode(int index) throws Exception {
        row(index).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Podcast_1579005931_b2fededc48_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast_1579005931_b2fededc48_Episode> screen = Robolectric.buildActivity(Podcast_1579005931_b2fededc48_Episode.class, intent).setup();
        screens.add(screen);
        episode = screen.get();
        run(false);
    }

    private Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps the episode screen's play button; lets playback run for the given time. */
    private void play(Duration time) throws Exception {
        episode.findViewById(R.id.play).performClick();
        run(false);
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** As the page opens an episode: its playlist published through the manager, then TRACK_INDEX. */
    private void openEpisodeOf(String uri) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = PAGE + "/podcast_playlist_3";
        Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(expander.addTracks(new String[] {uri},
                new String[] {"Episode 3"}, new String[] {"A third episode"}, new String[] {"remote"}).build());
        ActivityController<Podcast_1579005931_b2fededc48_Episode> screen = Robolectric.buildActivity(Podcast_1579005931_b2fededc48_Episode.class,
                new Intent(app, Podcast_1579005931_b2fededc48_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
        screens.add(screen);
        episode = screen.get();
        run(false);
    }

    private void menu(int id) throws Exception {
        shadowOf(page).clickMenuItem(id);
        run();
    }

    /** The titles the page offers in a row's context menu. */
    private List<String> offered(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(index).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the item titled titleRes. */
    private void contextMenu(int index, int titleRes) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(page.getString(titleRes))) {
                page.onContextItemSelected(menu.getItem(i));
            }
        }
        run(false);
    }

    private String[] titles(int... ids) {
        String[] titles = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            titles[i] = page.getString(ids[i]);
        }
        return titles;
    }

    @Test
    public void pageOpensLoadsItsFeedAndListsTheEpisodes() throws Exception {
        launch();

        assertEquals(page.getString(R.string.Podcast_1579005931_b2fededc48_activity_title), page.getTitle().toString());
        assertEquals(2, list().getCount());
        assertEquals("Episode 1: A", text(row(0), R.id.title_text));
        assertEquals("Mon, 02 Dec 2024 10:00:00 +0000", text(row(0), R.id.date_text));
        assertEquals("A two second tone (A4).", text(row(0), R.id.description_text));
        assertEquals("", text(row(0), R.id.status_text));
        assertEquals("Episode 2: E", text(row(1), R.id.title_text));
        assertEquals("Mon, 09 Dec 2024 10:00:00 +0000", text(row(1), R.id.date_text));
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

        assertTrue(audio.get().isPlaying());
        assertTrue(audio.get().isStreaming());
        assertEquals(EP1, audio.get().getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("0:01", text(episode.getWindow().getDecorView(), R.id.time_current));
        assertTrue(downloads.isEmpty());
    }

    @Test
    public void withDownloadFirstPlayDownloadsThenPlaysTheDownloadedFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        launch();
        openEpisode(0);
        play(Duration.ZERO);
        assertFalse(audio.get().isPlaying());
        assertEquals(1, downloads.size());
        handle(downloads.remove(0));
        run(false);
        String path = cache.get().getFilePath(EP1);
        assertTrue(new File(path).exists());
        assertEquals(episode.getString(R.string.status_downloaded), text(episode.getWindow().getDecorView(), R.id.status_text));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        play(Duration.ofMillis(500));
        assertTrue(audio.get().isPlaying());
        assertTrue(audio.get().isPlayingCachedFile());
    }

    @Test
    public void pauseSeekBarRewindAndStopWork() throws Exception {
        launch();
        openEpisode(1);
        play(Duration.ofMillis(1000));
        episode.findViewById(R.id.pause).performClick();
        run(false);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        play(Duration.ZERO);
        assertTrue(audio.get().isPlaying());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audio.get().getCurrentPosition());
        assertEquals("0:02", text(episode.getWindow().getDecorView(), R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.get().getCurrentPosition());
        assertEquals(0, seekBar.getProgress());
        shadowOf(episode).clickMenuItem(R.id.stop);
        run(false);
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(episode.getWindow().getDecorView(), R.id.time_current));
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
            run(false);
            // The downloader's own worker thread.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, downloads.remove(0)).create().startCommand(0, 1);
            services.add(downloader);
            for (int i = 0; i < 500 && cache.get().getStatus(url) != CacheItem.CacheState.DOWNLOADING; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            send.countDown();
            View progress = episode.findViewById(R.id.download_progress);
            for (int i = 0; i < 500 && progress.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertEquals(View.VISIBLE, progress.getVisibility());
            assertEquals(TimeFormatter.formatDownloadProgress(episode, first, body.length, episode.getString(R.string.downloading_x_of_y_bytesize)),
                    text(episode.getWindow().getDecorView(), R.id.status_text));
            assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
            shadowOf(episode).clickMenuItem(R.id.cancel_download);
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals(episode.getString(R.string.status_cancelled), text(episode.getWindow().getDecorView(), R.id.status_text));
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
        run(false);
        menu = optionsMenu(episode);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());
        handle(downloads.remove(0));
        run(false);
        assertTrue(cache.get().isDownloaded(EP1));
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
        run(false);
        handle(downloads.remove(0));
        run(false);

        // The downloader's message is shown, then the cache's ERROR status replaces it, as written.
        assertEquals(episode.getString(R.string.status_error), text(episode.getWindow().getDecorView(), R.id.status_text));
        assertEquals(CacheItem.CacheState.ERROR, cache.get().getStatus("http://localhost:18089/" + PAGE + "/episode_3.wav"));
    }

    @Test
    public void listOptionsShareRepeatShuffleGoToCurrentTrackStopAndSettings() throws Exception {
        launch();
        contextMenu(1, R.string.audio_context_menu_stream);
        assertTrue(audio.get().isPlaying());

        menu(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(page.getString(R.string.listening_to, "Episode 2: E") + " " + EP2, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());
        // The shuffle items have no effect, as written.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        assertTrue(optionsMenu(page).findItem(R.id.goto_current_track).isVisible());
        menu(R.id.goto_current_track);
        Intent current = shadowOf(page).getNextStartedActivity();
        assertEquals(Podcast_1579005931_b2fededc48_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowContextMenuStreamsPausesRewindsStopsSharesAndDownloads() throws Exception {
        launch();
        assertEquals(Arrays.asList(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_stream, R.string.audio_context_menu_share)), offered(0));
        contextMenu(0, R.string.audio_context_menu_stream);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(audio.get().isStreaming() && audio.get().isPlaying());
        contextMenu(0, R.string.audio_context_menu_pause);
        assertTrue(audio.get().isPaused());
        contextMenu(0, R.string.audio_context_menu_rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.get().getCurrentPosition());
        contextMenu(0, R.string.audio_context_menu_stop);
        assertTrue(audio.get().isStopped());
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
        String path = cache.get().getFilePath(EP2);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        handle(downloads.remove(0));
        run();
        assertTrue(audio.get().isPlaying());
        assertTrue(audio.get().isPlayingCachedFile());
        assertEquals(EP2, audio.get().getCurrentItem().uri);

        contextMenu(1, R.string.audio_context_menu_stop);
        assertEquals(Arrays.asList(titles(R.string.audio_context_menu_play, R.string.audio_context_menu_delete,
                R.string.audio_context_menu_share)), offered(1));
        contextMenu(1, R.string.audio_context_menu_play);
        assertTrue(audio.get().isPlayingCachedFile());
        contextMenu(1, R.string.audio_context_menu_delete);
        for (int i = 0; i < 500 && cache.get().isDownloaded(EP2); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(cache.get().isDownloaded(EP2));
        assertFalse(new File(path).exists());
        assertEquals(page.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }
}
