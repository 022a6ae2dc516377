/*
 * Tests two track-info lookups. RemoteTrackInfoTask gets a uri ending in /stream and must fetch
 * /7.html from the same local HttpServer. Its comma-separated body becomes an AudioInfo; a body
 * without that form gives error code -1 and then the shared empty AudioInfo. StreamTrackInfoTask
 * reads file tags through Robolectric's shadow MediaMetadataRetriever and passes a TrackInfo, or
 * null when reading fails. Every listener call is appended to heard in order, so the asserts read
 * the calls back by position.
 */
package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * An error call adds two entries, the uri then the code; a load adds one entry, the info.
     */
    private final List<Object> heard = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body as the status page 7.html on loopback; returns the stream's uri. */
    private String serveStatusPage(final String body) throws Exception {
        // Port 0 makes the system pick a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the char count, so the client reads
            // exactly the body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Only /7.html is served, so a passing test shows the task derives the status page's
        // address from this /stream uri.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private RemoteTrackInfoTask.DownloadListener downloadListener() {
        return new RemoteTrackInfoTask.DownloadListener() {
            @Override
            public void onTrackError(String uri, int code) {
                heard.add(uri);
                heard.add(code);
            }

            @Override
            public void onTrackInfoLoaded(AudioInfo info) {
                heard.add(info);
            }
        };
    }

    /** Waits for the background lookup, then runs its delivery on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work returns. The idle comes after it so that the
        // result's delivery to the listener has been posted before the looper runs.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageGivesListenersBitrateAndSongTitle() throws Exception {
        // The fields are read in order: 12 current listeners, 1 status, 40 peak, 100 max, 9
        // unique, 128 bitrate. Everything after the sixth comma, commas included, is the song
        // title "Band - Song, live".
        String uri = serveStatusPage("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(downloadListener());
        task.execute(uri);
        finish(task);

        // One call, onTrackInfoLoaded, with no error before it.
        assertEquals(1, heard.size());
        AudioInfo info = (AudioInfo) heard.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void replyThatIsNotAStatusLineReportsMinusOneThenEmptyInfo() throws Exception {
        String uri = serveStatusPage("<html><body>Server busy</body></html>");
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(downloadListener());
        task.execute(uri);
        finish(task);

        // Three entries: onTrackError gives the uri and -1, then onTrackInfoLoaded gives the very
        // instance AudioInfo.empty() returns, checked by identity.
        assertEquals(3, heard.size());
        assertEquals(uri, heard.get(0));
        assertEquals(-1, heard.get(1));
        assertSame(AudioInfo.empty(), heard.get(2));
    }

    @Test
    public void fileTagsGiveArtistAlbumYearAndAnUnreadableFileGivesNull() throws Exception {
        String tagged = "/sdcard/Music/tagged.mp3";
        String unreadable = "/sdcard/Music/broken.mp3";
        // The shadow keys metadata by DataSource, so the task must set the same path string to
        // find these tags.
        DataSource source = DataSource.toDataSource(tagged);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // For this path the shadow throws IllegalArgumentException when setDataSource is called.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());

        // One callback serves both tasks, so heard holds the tagged result at index 0 and the
        // unreadable one at index 1.
        TrackInfoCallback callback = info -> heard.add(info);
        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
        task.execute(tagged);
        finish(task);
        // A new task is needed because an AsyncTask instance can be executed only once; a second
        // execute throws IllegalStateException.
        task = new StreamTrackInfoTask(callback);
        task.execute(unreadable);
        finish(task);

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Band", info.artist);
        assertEquals("First", info.album);
        assertEquals("1999", info.year);
        // The read failure reaches the callback as a null TrackInfo instead of an exception.
        assertNull(heard.get(1));
    }
}
