package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import podcasthost.PodcastHost;

/**
 * The host's part for the podcast pages' tests: the podcast-host replacement serving the page's feed
 * on loopback, and started services run as the framework would run them: AudioService and
 * AudioCacheService bound and commanded, IntentServices' work on the calling thread.
 */
abstract class PodcastPageHost<P extends Activity, E extends Activity> {

    static final String X = "com.mivorio.dev530702.app1075310.";

    private final Class<P> pageClass;
    private final Class<E> episodeClass;
    /** The page's playlist manager's setter of its current playlist. */
    private final Consumer<Playlist> setCurrent;
    final String HOST;
    final String EP1;
    final String EP2;

    final Application app = RuntimeEnvironment.getApplication();
    PodcastHost host;
    AudioService player;
    AudioCacheService cache;
    /** Every screen and service started, ended in tearDown: the support LocalBroadcastManager outlives a test. */
    final List<ActivityController<?>> screens = new ArrayList<>();
    final List<ServiceController<?>> services = new ArrayList<>();
    ActivityController<P> controller;
    P page;
    E episode;

    PodcastPageHost(Class<P> pageClass, Class<E> episodeClass, Consumer<Playlist> setCurrent) {
        this.pageClass = pageClass;
        this.episodeClass = episodeClass;
        this.setCurrent = setCurrent;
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
        reset();
        player = service(AudioService.class, null).get();
        cache = service(AudioCacheService.class, null).get();
        // The screens bind AudioService with several actions and AudioCacheService with START.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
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
        reset();
    }

    /** Static state an earlier test in this sandbox may have left. */
    private void reset() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(pageClass.getSimpleName() + "_cache.dat", null);
        setCurrent.accept(null);
    }

    <T extends Service> ServiceController<T> service(Class<T> type, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        return service;
    }

    /** Delivers the started services' intents as the framework would, until none is left. */
    void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                // A downloaded episode plays from its file: the host's media info goes with it.
                for (String url : new String[] {EP1, EP2}) {
                    if (cache.isDownloaded(url)) {
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)),
                                new ShadowMediaPlayer.MediaInfo(url.equals(EP1) ? 2000 : 3000, 0));
                    }
                }
                player.onStartCommand(intent, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (!take(intent)) {
                handle(intent);
            }
        }
    }

    /** Whether the test takes this IntentService's intent itself; else its work is done at once. */
    abstract boolean take(Intent intent);

    /** An IntentService's work, as its worker thread would do it. */
    void handle(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            work.invoke(service(type, intent).get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done holds (work on other threads: downloads, AsyncTasks). */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the page as the launcher does. */
    void launch() {
        controller = Robolectric.buildActivity(pageClass,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screens.add(controller);
        page = controller.get();
        run();
    }

    ListView list() {
        return (ListView) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
    }

    View row(int index) {
        return list().getChildAt(index - list().getFirstVisiblePosition());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A text on the episode screen. */
    String shown(int id) {
        return text(episode.getWindow().getDecorView(), id);
    }

    /** Taps a row and starts the screen the page asked for. */
    void openEpisode(int index) {
        row(index).performClick();
        run();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        openEpisode(intent);
    }

    void openEpisode(Intent intent) {
        ActivityController<E> screen = Robolectric.buildActivity(episodeClass, intent).setup();
        screens.add(screen);
        episode = screen.get();
        run();
    }

    /** The visible titles of a row's context menu; picks the one titled pick (0: none). */
    List<String> contextMenu(int index, int pick) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(index).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            if (pick != 0 && menu.getItem(i).getTitle().toString().equals(page.getString(pick))) {
                picked = menu.getItem(i);
            }
        }
        if (picked != null) {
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
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }
}
