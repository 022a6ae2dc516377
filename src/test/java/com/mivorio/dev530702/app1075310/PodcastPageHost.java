/*
 * Runs each podcast page and its episode screen under Robolectric against a PodcastHost on
 * loopback port 18089, whose feed lists two episodes with shadow media lengths of 2000 and 3000
 * ms. setUp creates one AudioService and one AudioCacheService and makes them the bind targets, so
 * the screens and the tests share one player and one cache. After each tap or menu pick, a test
 * calls run(), which idles the main looper and delivers started intents: player and cache commands
 * go to those two instances, the manager's actions are noted, and other services' onHandleIntent
 * runs on the test thread. tearDown ends what was started and clears static state.
 */
package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import podcasthost.PodcastHost;

/**
 * The podcast pages' tests, run for each page and its episode screen by its subclass, and the host's
 * part: the podcast-host replacement serving the page's feed on loopback, and started services run
 * as the framework would run them: AudioService and AudioCacheService bound and commanded,
 * IntentServices' work on the calling thread.
 */
abstract class PodcastPageHost<P extends Activity, E extends Activity> {

    /**
     * Package prefix of the app's action and preference names, as in X + "AudioCache.action.START"
     * and X + "FileDownloader.broadcast.ERROR".
     */
    static final String X = "com.mivorio.dev530702.app1075310.";

    private final Class<P> pageClass;
    private final Class<E> episodeClass;
    /**
     * String resource that the launched page's title must equal.
     */
    private final int titleRes;
    /** The page's playlist manager's setter and getter of its current playlist. */
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    final String HOST;
    final String EP1;
    final String EP2;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until setUp binds the port; a test that stops the host early sets it back to null, so
     * tearDown does not stop it a second time.
     */
    PodcastHost host;
    /**
     * The single instances that run() and the bind shadows send every start and bind to, so the
     * screens and the assertions see the same player and cache state.
     */
    AudioService player;
    AudioCacheService cache;
    /** Every screen and service started, ended in tearDown: the support LocalBroadcastManager outlives a test. */
    final List<ActivityController<?>> screens = new ArrayList<>();
    final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Controller of the most recently launched page; launch replaces it and adds it to screens.
     */
    ActivityController<P> controller;
    P page;
    /**
     * The last screen that openEpisode built; shown() reads its texts.
     */
    E episode;
    /** The playlist manager's actions the page sent, and the statuses the manager recorded, in order. */
    final List<String> managerActions = new ArrayList<>();
    final List<String> statuses = new ArrayList<>();
    /**
     * Adds the changed key's new string value, so statuses keeps the manager's writes in order; a
     * removed key adds null.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusRecorder = (p, key) -> statuses.add(p.getString(key, null));
    /** Once set, FileDownloader's intents are held in downloads, for the test to run, instead of run at once. */
    boolean holdDownloads;
    /**
     * FileDownloader intents held while holdDownloads is set, kept in arrival order; the download
     * test takes them from index 0.
     */
    final List<Intent> downloads = new ArrayList<>();
    /** A test's own receiver, unregistered at the end. */
    BroadcastReceiver receiver;
    /** Whether a row's Share names the podcast before its author, where the episode screen's names the author first. */
    boolean rowSharePodcastFirst;

    /**
     * HOST and the episode addresses come from the page's simple class name, so each page's feed
     * has its own path on the shared port.
     */
    PodcastPageHost(Class<P> pageClass, Class<E> episodeClass, int titleRes, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        this.pageClass = pageClass;
        this.episodeClass = episodeClass;
        this.titleRes = titleRes;
        this.setCurrent = setCurrent;
        this.current = current;
        HOST = "http://localhost:18089/" + pageClass.getSimpleName() + "/";
        EP1 = HOST + "episode_1.wav";
        EP2 = HOST + "episode_2.wav";
    }

    @Before
    public void setUp() throws Exception {
        // Port 18089 is fixed by the feed address; other tests use it too, so a busy port is retried.
        for (int i = 0; host == null; i++) {
            try {
                PodcastHost h = new PodcastHost(18089);
                h.start();
                // Assigned only after start succeeds, which is what ends the loop.
                host = h;
            } catch (BindException e) {
                // The bind is tried up to 901 times with 900 sleeps of 200 ms, about three minutes
                // in all, before the bind error fails the test.
                if (i == 900) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each episode address gets its length, 2000 ms for EP1 and 3000 ms for EP2 (shown as
        // 0:03), with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Cleared before the services are created, in case an earlier test in the sandbox left
        // cache maps or a current playlist behind.
        reset();
        // Both are only created, not started; their commands reach them later through run().
        player = service(AudioService.class, null).get();
        cache = service(AudioCacheService.class, null).get();
        // The screens bind AudioService with several actions and AudioCacheService with START.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        // The cache binder is tied to this exact intent, the START action on the AudioCacheService
        // class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // The manager's preferences file is named from the package prefix and the page class, e.g.
        // X + "Podcast40149.PlaylistManager"; its writes feed statuses.
        app.getSharedPreferences(X + pageClass.getSimpleName() + ".PlaylistManager", 0).registerOnSharedPreferenceChangeListener(statusRecorder);
    }

    @After
    public void tearDown() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ActivityController<?> screen : screens) {
            // Screens are taken through pause, stop and destroy before any service is destroyed.
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        if (host != null) {
            host.stop();
        }
        // Runs again at the end so that this test's static state does not reach the next test in
        // the sandbox.
        reset();
    }

    /** Static state an earlier test in this sandbox may have left. */
    private void reset() {
        // Two cache map files are cleared: the shared audio_cache.dat and the page's own, e.g.
        // Podcast40149_cache.dat.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(pageClass.getSimpleName() + "_cache.dat", null);
        // Clears the page manager's current playlist through the setter the subclass passed in.
        setCurrent.accept(null);
    }

    <T extends Service> ServiceController<T> service(Class<T> type, Intent intent) {
        // Only create() is run; every controller goes into services so that tearDown destroys it.
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        return service;
    }

    /** Delivers the started services' intents as the framework would, until none is left. */
    void run() {
        while (true) {
            // Runs queued main-thread tasks before each intent, so any service those tasks start
            // is already in the queue when it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the oldest started intent; null means the queue is empty and the loop ends.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                // A downloaded episode plays from its file: the host's media info goes with it.
                for (String url : new String[] {EP1, EP2}) {
                    // Only downloaded episodes get an entry for their file path, with the same
                    // 2000 or 3000 ms length as their address.
                    if (cache.isDownloaded(url)) {
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)),
                                new ShadowMediaPlayer.MediaInfo(url.equals(EP1) ? 2000 : 3000, 0));
                    }
                }
                // Delivered to the one bound instance with startId 1, instead of creating a new
                // service.
                player.onStartCommand(intent, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (!take(intent)) {
                handle(intent);
            }
        }
    }

    /** Notes the manager's actions; takes FileDownloader's intents into downloads once set to, else their work is done at once. */
    private boolean take(Intent intent) {
        String type = intent.getComponent().getClassName();
        // Matches the page's manager class by name, e.g. the page class name followed by
        // _PlaylistManager.
        if (type.equals(pageClass.getName() + "_PlaylistManager")) {
            // Keeps only the part after the action's last dot, so an action ending in ".LOAD" is
            // recorded as LOAD.
            managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        // add runs, and returns true, only when downloads are held and the intent is for
        // FileDownloader; otherwise every intent, manager intents included, goes on to handle().
        return holdDownloads && type.equals(FileDownloader.class.getName()) && downloads.add(intent);
    }

    /** An IntentService's work, as its worker thread would do it. */
    void handle(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // getDeclaredMethod searches only the class itself, so the service class must declare
            // onHandleIntent directly rather than inherit it.
            Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            // A fresh service is created for each intent and registered for tearDown, and its work
            // runs on this thread, so it finishes before run() reads the next intent.
            work.invoke(service(type, intent).get(), intent);
        } catch (ReflectiveOperationException e) {
            // Any lookup or invocation failure fails the test, including an exception thrown by
            // onHandleIntent, which arrives wrapped as InvocationTargetException.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done holds (work on other threads: downloads, AsyncTasks). */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows at most 500 rounds of a 10 ms sleep plus run(), about five seconds plus the time
        // the work itself takes; after that, done must hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the page as the launcher does. */
    void launch() {
        // setup() takes the page through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(pageClass,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screens.add(controller);
        page = controller.get();
        // Delivers the services the page started, such as the manager's LOAD, so the list is
        // filled when launch returns.
        run();
    }

    ListView list() {
        // The list view is the first child of the recycler view group.
        return (ListView) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
    }

    View row(int index) {
        // Child views exist only for visible rows, so the adapter position is offset by the first
        // visible one; with position 0 first, row(1) is child 1.
        return list().getChildAt(index - list().getFirstVisiblePosition());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A text on the episode screen. */
    String shown(int id) {
        // Searches from the root of the episode screen's window.
        return text(episode.getWindow().getDecorView(), id);
    }

    /** Taps a row and starts the screen the page asked for. */
    void openEpisode(int index) {
        // The click only requests the screen; Robolectric records the started intent, and the test
        // builds the screen from it.
        row(index).performClick();
        run();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        ActivityController<E> screen = Robolectric.buildActivity(episodeClass, intent).setup();
        screens.add(screen);
        episode = screen.get();
        run();
    }

    /** The visible titles of a row's context menu; picks the one titled pick (0: none). */
    List<String> contextMenu(int index, int pick) {
        // Builds the row's context menu as a long press would, without showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(index).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            // Matched by title text against the pick string resource; if several items match, the
            // last one is picked.
            if (pick != 0 && menu.getItem(i).getTitle().toString().equals(page.getString(pick))) {
                picked = menu.getItem(i);
            }
        }
        if (picked != null) {
            // Sent to the page as if the user had chosen it, then the service work it causes is
            // run.
            page.onContextItemSelected(picked);
            run();
        }
        return titles;
    }

    List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(app.getString(id));
        }
        return titles;
    }

    void menu(Activity activity, int id) {
        // Robolectric passes an item with this id to the activity's selection handler without
        // showing the menu.
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    Menu optionsMenu(Activity activity) {
        // A fresh menu filled by the activity's create and prepare steps, so item visibility
        // reflects the current state.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The text shared, or the class of the screen started. */
    String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A send intent yields its text extra; any other started intent is an explicit screen and
        // is read by its class name.
        return Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getStringExtra(Intent.EXTRA_TEXT)
                : intent.getComponent().getClassName();
    }

    /**
     * What sharing the first episode sends: its title, its author and podcast (the podcast first if
     * podcastFirst), publish date and address.
     */
    String firstEpisodeShare(boolean podcastFirst) {
        String author = "Local podcast host";
        // The podcast title is the page's simple class name plus " tones", as the local host's
        // feed gives it.
        String podcast = pageClass.getSimpleName() + " tones";
        // Builds the listening_to text from e.g. "Episode 1: A (Local podcast host, Podcast40149
        // tones, abbreviated date) " followed by EP1, where the date is EP1's publish time.
        return app.getString(R.string.listening_to, "Episode 1: A (" + (podcastFirst ? podcast + ", " + author : author + ", " + podcast)
                + ", " + DateUtils.formatDateTime(app, DateParser.parse("Mon, 02 Dec 2024 10:00:00 +0000").getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + ") " + EP1);
    }

    @Test
    public void pageLoadsFeedThroughManagerListsEpisodesAndRefreshFetchesAgainWithTheSpinnerShowing() {
        launch();

        assertEquals(page.getString(titleRes), page.getTitle().toString());
        // No saved playlist yet: the load finds none, so the feed is fetched (expanded) and saved.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        // Each entry is the manager preference's new value in write order: the load misses, then
        // the fetch and the save run.
        assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals(2, list().getCount());
        assertEquals("Episode 1: A", text(row(0), R.id.title_text));
        assertEquals("A two second tone (A4).", text(row(0), R.id.description_text));
        // Nothing is cached or playing yet, so the status line is empty.
        assertEquals("", text(row(0), R.id.status_text));
        assertEquals("Episode 2: E", text(row(1), R.id.title_text));
        assertEquals("A three second tone (E5).", text(row(1), R.id.description_text));

        Playlist before = current.get();
        // The toolbar's own menu item, kept so its action view can be checked while the refresh is
        // pending.
        MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(page).clickMenuItem(R.id.refresh);
        // The spinner shows as soon as the item is clicked, before run() delivers the manager's
        // EXPAND.
        assertTrue(refresh.isActionViewExpanded());
        run();
        // The action view collapses once the fetch has been delivered.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), managerActions);
        // The refreshed playlist is a new Playlist instance.
        assertNotSame(before, current.get());
        assertEquals("Episode 2: E", text(row(1), R.id.title_text));
    }

    @Test
    public void returnWithinADayUsesSavedPlaylist() {
        launch();
        // The SAVE sent as the page stops happens before managerActions is cleared, so it is not
        // counted below.
        controller.pause().stop();
        run();
        Playlist before = current.get();
        managerActions.clear();
        // No feed can be fetched now.
        host.stop();
        host = null;
        // With the host stopped, the episode list on restart can only come from the saved
        // playlist.
        controller.restart().resume();
        run();
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
        assertNotSame(before, current.get());
        assertEquals("Episode 2: E", text(row(1), R.id.title_text));

        controller.pause().stop().destroy();
        // Removed so that tearDown does not end this destroyed page a second time.
        screens.remove(controller);
        managerActions.clear();
        launch();
        // Saved as the page ended, loaded again and saved back.
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), managerActions);
        assertEquals(2, list().getCount());
    }

    @Test
    public void tappingEpisodeOpensEpisodeScreenWithItsDetails() {
        launch();
        openEpisode(1);

        // The tapped row's index, 1, is passed to the screen as TRACK_INDEX.
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2: E", shown(R.id.title_text));
        // Index 1 is shown one-based, as track 2 of 2.
        assertEquals(episode.getString(R.string.x_of_y, 2, 2), shown(R.id.track_text));
        long published = DateParser.parse("Mon, 09 Dec 2024 10:00:00 +0000").getTime();
        assertEquals(DateUtils.getRelativeTimeSpanString(published, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), shown(R.id.date_text));
        // EP2's 3000 ms media length.
        assertEquals("0:03", shown(R.id.time_total));
        assertEquals("A three second tone (E5).", shown(R.id.description_text));
    }

    @Test
    public void playStreamsInStreamModeAndPauseSeekRewindStopWork() {
        launch();
        openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        run();
        // Moves the shadow clock on by one second, so the player's position, and the screen's
        // time, reach 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertTrue(player.isPlaying());
        // With no play mode set, the episode is streamed and nothing is downloaded.
        assertTrue(player.isStreaming());
        assertFalse(player.isPlayingCachedFile());
        assertFalse(cache.isDownloaded(EP2));
        assertEquals(EP2, player.getCurrentItem().uri);
        assertEquals(episode.getString(R.string.status_playing), shown(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("0:01", shown(R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(player.isPaused());
        assertEquals(episode.getString(R.string.status_paused), shown(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag to 2000 ms (fromUser true).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", shown(R.id.time_current));
        // The seek position is also stored by the cache as the episode's progress.
        assertEquals(2000, cache.getProgress(EP2));

        // Rewind returns the position to 0, and the seek bar follows.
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
        // commit() writes synchronously, so the value is in place before the page reads the
        // default play mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        launch();
        openEpisode(0);
        // In DOWNLOAD mode the first play only downloads; with holdDownloads false, the download
        // runs inside run().
        episode.findViewById(R.id.play).performClick();
        run();

        assertTrue(cache.isDownloaded(EP1));
        assertTrue(new File(cache.getFilePath(EP1)).exists());
        assertFalse(player.isPlaying());
        assertEquals(episode.getString(R.string.status_downloaded), shown(R.id.status_text));

        // The second play uses the file, which run() has already given its media info.
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingCachedFile());
        assertFalse(player.isStreaming());
        assertEquals("Episode 1: A", player.getCurrentItem().title);
    }

    @Test
    public void downloadOptionShowsProgressWhileDownloadingAndCancelStopsIt() throws Exception {
        // An episode big enough for two progress reports (one every 2 MiB: a cancel is seen at the next), sent
        // once the start is shown (else the start's status may land after the report) and held after the first.
        byte[] body = new byte[5 * 1024 * 1024];
        // One byte over 2 MiB (2097153 bytes), so the first chunk crosses the first 2 MiB report.
        int first = 2 * 1024 * 1024 + 1;
        CountDownLatch send = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // Port 0 asks for any free port; the address is read back below.
        HttpServer big = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        big.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Each wait is capped at 10 s, so the server thread cannot block for good.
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
        String url = "http://127.0.0.1:" + big.getAddress().getPort() + "/big.wav";
        try {
            launch();
            // Points episode 1 at the big file in the loaded playlist before its screen opens.
            current.get().getItem(0).uri = url;
            openEpisode(0);
            Menu menu = optionsMenu(episode);
            assertTrue(menu.findItem(R.id.download).isVisible());
            assertFalse(menu.findItem(R.id.cancel_download).isVisible());

            // From here on, FileDownloader intents are held, so the download can be run on the
            // service's own thread.
            holdDownloads = true;
            menu(episode, R.id.download);
            menu = optionsMenu(episode);
            assertTrue(menu.findItem(R.id.cancel_download).isVisible());
            assertFalse(menu.findItem(R.id.download).isVisible());
            // The downloader's own worker thread.
            ServiceController<FileDownloader> downloader = service(FileDownloader.class, downloads.remove(0)).startCommand(0, 1);
            // Waits until the download has started before releasing the first chunk.
            waitFor(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
            send.countDown();
            ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
            waitFor(() -> progress.getVisibility() == View.VISIBLE);
            // The bar's maximum is the 5 MiB body in KiB: 5 * 1024 = 5120.
            assertEquals(5120, progress.getMax());
            assertEquals(TimeFormatter.formatDownloadProgress(episode, first, body.length, episode.getString(R.string.downloading_x_of_y_bytesize)),
                    shown(R.id.status_text));

            menu(episode, R.id.cancel_download);
            // The cancel intent, held like the download intent, goes to the same running service
            // with startId 2.
            downloader.withIntent(downloads.remove(0)).startCommand(0, 2);
            // The downloader keeps running, for any download queued behind the cancelled one.
            assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
            // Releases the rest of the body, just under 3 MiB, so the transfer reaches the point
            // where the cancel is seen.
            go.countDown();
            waitFor(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
            assertEquals(episode.getString(R.string.status_cancelled), shown(R.id.status_text));
            assertEquals(View.GONE, progress.getVisibility());
            assertFalse(cache.isDownloaded(url));
            // The transfer stops and leaves no file, whole or partial.
            waitFor(() -> !new File(cache.getFilePath(url) + ".tmp").exists());
            assertFalse(new File(cache.getFilePath(url)).exists());
        } finally {
            // Both latches are released in every case, so the handler thread ends and the server
            // can stop.
            send.countDown();
            go.countDown();
            // stop(0) returns without waiting for open exchanges.
            big.stop(0);
        }
    }

    @Test
    public void episodeOptionsShareSettingsUpAndDeleteTheDownload() throws Exception {
        launch();
        // Another episode plays: its place is no resume point for this one's download.
        contextMenu(1, R.string.audio_context_menu_stream);
        // One second of playback gives episode 2 a nonzero position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        openEpisode(0);

        // Delete is hidden until the episode is downloaded.
        assertFalse(optionsMenu(episode).findItem(R.id.delete).isVisible());
        menu(episode, R.id.download);
        assertTrue(cache.isDownloaded(EP1));
        // A progress of -1 means episode 1 has no resume point.
        assertEquals(-1, cache.getProgress(EP1));
        Menu menu = optionsMenu(episode);
        assertTrue(menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.cancel_download).isVisible());
        String path = cache.getFilePath(EP1);
        menu(episode, R.id.delete);
        // Deletion is polled with waitFor rather than checked at once.
        waitFor(() -> !cache.isDownloaded(EP1));
        assertFalse(new File(path).exists());

        menu(episode, R.id.share);
        // The episode screen names the author before the podcast.
        assertEquals(firstEpisodeShare(false), started(episode));
        menu(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(episode));
        // Up leads back to the list page the episode belongs to.
        menu(episode, android.R.id.home);
        assertEquals(pageClass.getName(), started(episode));
        // Up also finishes the episode screen.
        assertTrue(episode.isFinishing());
    }

    @Test
    public void cacheSyncKeepsDownloadsOfflineAndStartsQueuedOnesOnWifi() throws Exception {
        launch();
        contextMenu(0, R.string.audio_context_menu_download);
        // Marks episode 2 as queued by hand, without starting its download.
        cache.setStatus(EP2, CacheItem.CacheState.QUEUED);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no active network, the sync keeps the finished download and leaves the queued one
        // waiting.
        network.setActiveNetworkInfo(null);
        restartAndSync();
        assertTrue(cache.isDownloaded(EP1));
        assertEquals(page.getString(R.string.status_downloaded), text(row(0), R.id.status_text));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(EP2));

        // A connected Wi-Fi network lets the next sync start the queued download.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        restartAndSync();
        assertTrue(cache.isDownloaded(EP2));
    }

    /** Stops and starts the page again, and waits for the cache sync that its start runs. */
    private void restartAndSync() throws InterruptedException {
        // A full stop and restart, so the page's start runs the cache sync again.
        controller.pause().stop().restart().resume();
        run();
        CountDownLatch synced = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown comes after any
        // task queued before it, such as the sync.
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        assertTrue(synced.await(10, TimeUnit.SECONDS));
        // Delivers what the sync started, such as the queued download's intent.
        run();
    }

    @Test
    public void failingDownloadShowsTheErrorOnTheEpisodeScreen() {
        launch();
        // The host has no such file and replies 404.
        current.get().getItem(0).uri = HOST + "missing.wav";
        openEpisode(0);
        // Notes what the screen shows as it takes the downloader's error (its receiver runs first).
        List<String> shownOnError = new ArrayList<>();
        // Kept in the field so that tearDown unregisters it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shownOnError.add(shown(R.id.status_text));
            }
        };
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.ERROR");
        // Adding the default category lets the broadcast match even if it carries that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        menu(episode, R.id.download);

        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(HOST + "missing.wav"));
        // One error broadcast arrives, and by then the screen already shows the HTTP 404 message
        // built from the downloader's text.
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
        // Both steps must succeed: the file is removed, and a non-empty folder takes its path.
        assertTrue(file.delete() && new File(file, "kept").mkdirs());

        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.buttons), null);
        // Picks the item with this id from the context menu the screen builds for its buttons
        // view.
        episode.onContextItemSelected(menu.findItem(Menu.FIRST + 18));
        String error = episode.getString(R.string.error_message, episode.getString(R.string.unable_to_delete_file, file.getPath()));
        // Waits until the failure message, naming the path, is on the status line.
        waitFor(() -> error.equals(shown(R.id.status_text)));

        // The failed delete leaves the episode marked as downloaded.
        assertTrue(cache.isDownloaded(EP1));
    }

    @Test
    public void listOptionsShareRepeatShuffleGotoStopAndSettings() {
        launch();
        // Streams episode 2, so the list's options refer to it.
        contextMenu(1, R.string.audio_context_menu_stream);
        assertTrue(player.isPlaying());

        menu(page, R.id.share);
        // The page's Share gives only the title in listening_to, followed by the address.
        assertEquals(page.getString(R.string.listening_to, "Episode 2: E") + " " + EP2, started(page));
        menu(page, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        menu(page, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(page, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        // The shuffle items are passed on unhandled and change nothing.
        menu(page, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        // Go to current track is shown while a track is current.
        assertTrue(optionsMenu(page).findItem(R.id.goto_current_track).isVisible());
        menu(page, R.id.goto_current_track);
        Intent current = shadowOf(page).getNextStartedActivity();
        assertEquals(episodeClass.getName(), current.getComponent().getClassName());
        // Opens the playing episode's screen, at index 1.
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        menu(page, R.id.stop);
        assertTrue(player.isStopped());
        menu(page, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(page));
    }

    @Test
    public void rowContextMenuStreamsPausesRewindsStopsAndShares() {
        launch();
        // Before anything plays or downloads, the row's menu offers these four items in this
        // order; a pick of 0 selects nothing.
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_stream, R.string.audio_context_menu_share), contextMenu(0, 0));
        contextMenu(0, R.string.audio_context_menu_stream);
        // One second of playback before the pause, rewind and stop are tried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(player.isStreaming() && player.isPlaying());
        assertEquals(page.getString(R.string.status_playing), text(row(0), R.id.status_text));
        contextMenu(0, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        contextMenu(0, R.string.audio_context_menu_rewind);
        assertEquals(0, player.getCurrentPosition());
        contextMenu(0, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
        contextMenu(0, R.string.audio_context_menu_share);
        // Whether the podcast comes first here is set by the subclass.
        assertEquals(firstEpisodeShare(rowSharePodcastFirst), started(page));
    }

    @Test
    public void rowContextMenuDownloadsAndPlaysThenPlaysAndDeletesTheDownload() throws Exception {
        launch();
        contextMenu(0, R.string.audio_context_menu_download);
        assertTrue(cache.isDownloaded(EP1));
        assertEquals(page.getString(R.string.status_downloaded), text(row(0), R.id.status_text));

        // Download and play leaves the file cached and plays it.
        contextMenu(1, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.isDownloaded(EP2));
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingCachedFile());
        assertEquals(EP2, player.getCurrentItem().uri);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // While a downloaded episode plays, the menu lists these five items; stop is then chosen.
        assertEquals(titles(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete, R.string.audio_context_menu_share),
                contextMenu(1, R.string.audio_context_menu_stop));
        // After the stop, Play replaces the playback items and plays the cached file again.
        assertEquals(titles(R.string.audio_context_menu_play, R.string.audio_context_menu_delete,
                R.string.audio_context_menu_share), contextMenu(1, R.string.audio_context_menu_play));
        assertTrue(player.isPlayingCachedFile());
        String path = cache.getFilePath(EP2);
        contextMenu(1, R.string.audio_context_menu_delete);
        // Polls until the deletion toast appears.
        waitFor(() -> page.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.isDownloaded(EP2));
        assertFalse(new File(path).exists());
    }
}
