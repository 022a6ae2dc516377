package com.mivorio.dev530702.app1075310;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Looks up a track in the background. The listener the caller hands over decides what is looked
 * up: a TrackInfoLoadedListener gets the stream's status page as an AudioInfo, a TrackInfoCallback
 * gets the file's tags as a TrackInfo. Results arrive on the main thread; none after cancel.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    public interface TrackInfoLoadedListener {
        void onTrackInfoLoaded(AudioInfo info);
    }

    private final TrackInfoLoadedListener listener;
    private final TrackInfoCallback callback;
    private String errorUri;
    private int errorCode;

    /**
     * Exactly one of listener and callback is set: this constructor makes a status-page task, and
     * onPostExecute then always calls the listener.
     */
    TrackInfoTask(TrackInfoLoadedListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    /**
     * This constructor makes a tags task; wantsTags and onPostExecute tell the two kinds apart
     * only by callback being non-null.
     */
    TrackInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    boolean wantsTags() {
        return callback != null;
    }

    /**
     * Fetches scheme://host:port/7.html of the stream and parses it. On failure the error code is
     * kept for a DownloadListener (-1 not a status line, -2 I/O error, -3 HTTP error status) and
     * the result is AudioInfo.empty().
     */
    AudioInfo readStatus(String uri) {
        int code;
        try {
            URL streamUrl = new URL(uri);
            // Only scheme, host and port of the stream are kept. A port of -1 (none in the URI)
            // makes the status URL use the scheme's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            // SHOUTcast answers a non-browser client with the stream instead of the page.
            HttpURLConnection connection = DownloadHelper.connect(statusUrl.toString(), "User-Agent",
                    "Mozilla/5.0 (Linux; Android)");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = -3;
                } else {
                    // Html.fromHtml drops the page's markup, so parse sees only its text. A null
                    // from parse means it was not a status line, which gives code -1.
                    AudioInfo info = AudioInfo.parse(Html.fromHtml(DownloadHelper.readText(connection.getInputStream())).toString());
                    if (info != null) {
                        return info;
                    }
                    code = -1;
                }
            } finally {
                // Disconnect runs in finally, so the connection is also closed when reading the
                // body throws and the IOException gives code -2.
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -2;
        }
        // These are only read in onPostExecute on the main thread, after the background work has
        // set them. errorCode stays 0 after a success.
        errorUri = uri;
        errorCode = code;
        return AudioInfo.empty();
    }

    /** The tags of a file path or URL; null when it cannot be read. */
    TrackInfo readTags(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws an IllegalArgumentException or RuntimeException for a source it
            // cannot open; the caller gets null, not an exception.
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The tags of an asset; null when it cannot be read. */
    TrackInfo readTags(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * extractMetadata gives null for a key the file lacks, so any of the three TrackInfo values
     * may be null.
     */
    private static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // released anyway
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            // The cast holds only if a tags task's background work returns a TrackInfo or null.
            callback.onTrackInfoReceived((TrackInfo) result);
            return;
        }
        // On failure a DownloadListener hears the error first, and onTrackInfoLoaded still follows
        // with AudioInfo.empty().
        if (errorCode != 0 && listener instanceof RemoteTrackInfoTask.DownloadListener) {
            ((RemoteTrackInfoTask.DownloadListener) listener).onTrackError(errorUri, errorCode);
        }
        listener.onTrackInfoLoaded((AudioInfo) result);
    }
}
