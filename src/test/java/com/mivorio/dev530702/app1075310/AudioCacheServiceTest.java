/*
 * Tests the audio cache through its services as the app uses them: Intents start
 * AudioCacheService, and the test creates the worker IntentServices it starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver) and runs their onHandleIntent itself. A loopback HttpServer
 * answers each download: a redirect, a plain file, a file held back until released, an HTML page,
 * or 404. A local broadcast receiver collects every AudioCache and FileDownloader broadcast in
 * heard, and the tests check these, the files on disk and the service's index and foreground
 * state. tearDown clears the static shared index maps, so no state carries into the next test.
 */
package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache service's jobs, driven as the app drives them: Intents to AudioCacheService, and the
 * worker services it starts run as the framework would. Downloads come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name; heardActions strips it off.
     */
    private static final String X = "com.mivorio.dev530702.app1075310.";
    /**
     * 3 MiB of audio body, so the final progress check has a real range: its max is 3145728 and
     * its progress at least 2097152.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024];

    /**
     * Requests the server has answered; downloading /ep.mp3 counts two, the redirect and the file.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<Intent> heard = new ArrayList<>();
    private HttpServer server;
    private String base;
    private int fetches;
    /**
     * Accept header of the latest request, which for /ep.mp3 is the request that follows the
     * redirect.
     */
    private String acceptHeader;
    /**
     * The download notification as it stood when FileDownloader's DOWNLOADED broadcast arrived;
     * afterwards the notification is gone.
     */
    private Notification shownAtEnd;
    /**
     * The last AudioCacheService that startCache built; some tests send it more Intents or destroy
     * it.
     */
    private ServiceController<AudioCacheService> cache;
    /**
     * The Intent of the worker service that worker() built last.
     */
    private Intent next;
    /** /slow.mp3 is asked for, and sends its body once released. */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    /**
     * Counted down in tearDown too, so a /slow.mp3 handler that is still waiting ends at once.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    /** Hears AudioCache and FileDownloader results; before the service handles a finished download, notes its notification. */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(X + "FileDownloader.broadcast.DOWNLOADED")) {
                // The notification is read here because the test later checks that it has been
                // removed.
                shownAtEnd = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
            }
            heard.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The fill runs before each test; filling with the same value is harmless.
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; base reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at "/" sends every path to serve.
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // These are the five AudioCache results and the three FileDownloader results that the
        // tests look for.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(X + "FileDownloader.broadcast." + action);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists it; one with
        // no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The receiver goes first, so broadcasts sent while the services are destroyed are not
        // recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        slowRelease.countDown();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop(0);
        // A null map clears each index file's shared static map.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast40149_cache.dat", null);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Counts every request, including the 302.
        fetches++;
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        String path = exchange.getRequestURI().getPath();
        // Closing the body in try-with-resources ends each exchange, including the 302 and the
        // 404, which have no body.
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/ep.mp3")) {
                exchange.getResponseHeaders().set("Location", "/files/ep.mp3");
                // A length of -1 tells HttpServer there is no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/files/ep.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                out.write(AUDIO);
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                // Headers are already out, so the download is in flight when slowAsked opens.
                slowAsked.countDown();
                try {
                    // Waits at most ten seconds, then writes the body anyway.
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(AUDIO);
            } else if (path.equals("/page.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // 6 is the byte length of "<html>": a 200 reply whose content type is HTML.
                exchange.sendResponseHeaders(200, 6);
                out.write("<html>".getBytes());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, where broadcasts and service callbacks
        // are handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for work on other threads (downloads, FileDeleteTask). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before the final assertion fails.
        for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> heardActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            // For example, X + "AudioCache.broadcast.LOADED" becomes
            // "AudioCache.broadcast.LOADED".
            actions.add(intent.getAction().substring(X.length()));
        }
        return actions;
    }

    private Intent cacheIntent(String action, String url) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", url);
    }

    private AudioCacheService startCache(Intent intent) {
        // Start id 1; later commands to the same controller use ids 2 and 3.
        cache = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        services.add(cache);
        idle();
        return cache.get();
    }

    /** Creates the IntentService the app started last; its Intent is left in next. */
    private <T extends IntentService> T worker(Class<T> type) {
        // Takes the oldest start request that has not been handled, then checks it is for the
        // expected service.
        next = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Only created, not started, so the IntentService's own worker thread never runs; the test
        // calls onHandleIntent on its own thread.
        ServiceController<T> worker = Robolectric.buildService(type, next).create();
        services.add(worker);
        return worker.get();
    }

    /** Runs the started FileDownloader's work as its worker thread would, then the main looper. */
    private void runDownloader() {
        worker(FileDownloader.class).onHandleIntent(next);
        idle();
    }

    @Test
    public void downloadFetchesIntoCacheDirectoryWithProgressInForegroundNotification() throws Exception {
        String url = base + "/ep.mp3";
        AudioCacheService service = startCache(cacheIntent("DOWNLOAD", url));
        // The service is in the foreground as soon as the download is queued.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runDownloader();

        File file = new File(service.getFilePath(url));
        // The downloaded file sits directly in the service's cache directory.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
        assertTrue(service.isDownloaded(url));
        assertTrue(heardActions().containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED")));
        // The final progress shows the full length as its max and at least two thirds of it, 2 MiB
        // of 3 MiB, as done.
        assertEquals(AUDIO.length, shownAtEnd.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shownAtEnd.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024);
        // Once the download ends, the service leaves the foreground and its notification is
        // removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void secondDownloadOfSameUrlIsAlreadyInCache() throws Exception {
        String url = base + "/ep.mp3";
        startCache(cacheIntent("DOWNLOAD", url));
        runDownloader();
        // Snapshot of fetches, so any new request would show up as a difference.
        int fetched = fetches;
        cache.withIntent(cacheIntent("DOWNLOAD", url)).startCommand(0, 2);
        idle();

        assertTrue(heardActions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // No FileDownloader is started for a file the cache already holds.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(fetched, fetches);
        // Nothing is downloading, so the service is not left in the foreground.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnceAndTheQueuedOneStillRuns() throws Exception {
        String slow = base + "/slow.mp3";
        String url = base + "/ep.mp3";
        // The slow download goes first, so it is the one running when the cancel arrives.
        AudioCacheService service = startCache(cacheIntent("DOWNLOAD", slow));
        // The downloader's own worker thread.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        services.add(downloader);
        // Blocks until the server has the slow request, so the cancel hits a running download and
        // not a queued one.
        waitFor(() -> slowAsked.getCount() == 0);
        // The second download gets queued in the same FileDownloader, as start id 2.
        service.startDownload(url, false);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The cancel reaches the downloader as start id 3.
        service.cancelDownload(slow);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // The framework would end a service that stopped itself, and the download queued in it.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        // Lets the slow body arrive, so the worker can notice the cancel and move on to the queued
        // download.
        slowRelease.countDown();
        // The worker stops itself with each start id it is done with; the cancel's is the last.
        waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
        idle();

        // A cancelled download leaves neither the file nor its .tmp part.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(new File(service.getFilePath(slow) + ".tmp").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        List<String> actions = heardActions();
        // Exactly one CANCELLED broadcast and no ERROR.
        assertEquals(1, actions.stream().filter(a -> a.equals("FileDownloader.broadcast.CANCELLED")).count());
        assertFalse(actions.contains("FileDownloader.broadcast.ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadForAFileNoLongerSelectedStillEndsTheForeground() throws Exception {
        String url = base + "/missing.mp3";
        // START runs no download; it makes the service start an AudioCacheLoader for the file
        // chosen next.
        AudioCacheService service = startCache(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class));
        service.setCurrentFile("audio_cache.dat");
        // Loads audio_cache.dat so the download is recorded in that index.
        worker(AudioCacheLoader.class).onHandleIntent(next);
        idle();
        service.startDownload(url, false);
        FileDownloader downloader = worker(FileDownloader.class);
        // The download Intent is kept because the index switch below may start other services.
        Intent download = next;
        // The index switches before the download runs, so the failure arrives for a file that is
        // no longer current.
        service.setCurrentFile("Podcast40149_cache.dat");
        // /missing.mp3 gets a 404.
        downloader.onHandleIntent(download);
        idle();

        assertTrue(heardActions().contains("FileDownloader.broadcast.ERROR"));
        // The failed URL is no longer pending, and the service still leaves the foreground.
        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderAnswersIntentsWithoutExtras() {
        // Built without an Intent, so neither Intent below carries any extras.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        services.add(downloader);
        // A cancel without a URI cancels whatever runs; a request without extras lacks its parameters.
        downloader.withIntent(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)).startCommand(0, 1);
        // No action and no extras.
        downloader.get().onHandleIntent(new Intent(app, FileDownloader.class));
        idle();

        // Cancel answers first, then the bare request fails with error_invalid_parameters.
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"), heardActions());
        assertEquals(app.getString(R.string.error_invalid_parameters), heard.get(1).getStringExtra(X + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void htmlReplyOrHttpErrorIsAnErrorAndLeavesNoFile() throws Exception {
        AudioCacheService service = startCache(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class));
        // A 200 reply with an HTML body, then a 404; each has to end as ERROR.
        for (String url : new String[] {base + "/page.mp3", base + "/missing.mp3"}) {
            // Cleared for each URL, so indexOf finds this round's error.
            heard.clear();
            cache.withIntent(cacheIntent("DOWNLOAD", url)).startCommand(0, 2);
            runDownloader();

            Intent error = heard.get(heardActions().indexOf("AudioCache.broadcast.ERROR"));
            // The error text names the cause: the content type text/html for the page, or the
            // status code 404.
            assertTrue(error.getStringExtra(X + "extra.FILE").contains(url.endsWith("page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            // A failed download leaves neither the file nor its .tmp part.
            assertFalse(new File(service.getFilePath(url) + ".tmp").exists());
        }
    }

    @Test
    public void indexSurvivesNewInstanceAndMergesScreenFile() throws Exception {
        String url = base + "/ep.mp3";
        String other = base + "/other.mp3";
        // An older per-screen index holding an older record of url and one more item.
        AudioCacheMap screenIndex = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        screenIndex.setProgress(url, 5, CacheItem.CacheState.STOPPED);
        screenIndex.setProgress(other, 99, CacheItem.CacheState.PAUSED);
        // Shared as the static map for Podcast40149_cache.dat, so the saver below writes it to
        // that file.
        AudioCacheService.putCacheMap("Podcast40149_cache.dat", screenIndex);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", "Podcast40149_cache.dat");
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, save).create();
        services.add(saver);
        // Writes the screen index to disk on the test thread.
        saver.get().onHandleIntent(save);

        AudioCacheService first = startCache(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class));
        first.setCurrentFile("audio_cache.dat");
        worker(AudioCacheLoader.class).onHandleIntent(next);
        idle();
        // The main index gets a newer record of url: progress 1234, PAUSED, downloaded.
        first.setProgressWithStatus(url, 1234, CacheItem.CacheState.PAUSED);
        first.setFlag(url, true);
        // saveCache starts an AudioCacheSaver, which the next line runs to write audio_cache.dat.
        AudioCacheService.saveCache(app, first);
        worker(AudioCacheSaver.class).onHandleIntent(next);
        idle();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: no shared maps, a new service instance.
        cache.destroy();
        // Removed, so tearDown does not destroy this controller a second time.
        services.remove(cache);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast40149_cache.dat", null);
        AudioCacheService second = startCache(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class));
        second.setCurrentFile("audio_cache.dat");
        // The merge is asked for while the main index is still loading; it runs behind the load.
        second.mergeAndDelete("Podcast40149_cache.dat");
        AudioCacheLoader loader = worker(AudioCacheLoader.class);
        loader.onHandleIntent(next);
        idle();
        // The merge request queued behind the load, on the same loader.
        loader.onHandleIntent(shadowOf(app).getNextStartedService());
        // The screen file is deleted once its contents are merged.
        waitFor(() -> !app.getFileStreamPath("Podcast40149_cache.dat").exists());

        // For url, the main index's 1234 and PAUSED win over the screen file's 5 and STOPPED.
        assertEquals(1234, second.getProgress(url));
        assertEquals(CacheItem.CacheState.PAUSED, second.getStatus(url));
        assertTrue(second.isDownloaded(url));
        // other exists only in the screen file, and the merge brings it in with its progress 99.
        assertEquals(99, second.getProgress(other));
        // Both the load and the merge end with a LOADED broadcast.
        assertEquals(Arrays.asList("AudioCache.broadcast.LOADED", "AudioCache.broadcast.LOADED"), heardActions().subList(heard.size() - 2, heard.size()));
    }

    @Test
    public void fullIndexDropsLeastRecentlyUsedItemAndDeletesItsDownload() throws Exception {
        List<String> reported = new ArrayList<>();
        // Holds at most two items; the listener notes each dropped key and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> reported.add(key + " " + success));
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        // The map works out a's file path from the name set above; creating it gives the eviction
        // a file to delete.
        File file = new File(map.getFilePath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Setting a status adds an item; c is the third, so the least recently used one, a, goes.
        map.setStatus("b", CacheItem.CacheState.PAUSED);
        map.setStatus("c", CacheItem.CacheState.PAUSED);

        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("b") && map.hasItem("c"));
        assertFalse(file.exists());
        // Only a is reported, and its delete succeeded.
        assertEquals(Arrays.asList("a true"), reported);
    }
}
