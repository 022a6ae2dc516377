package com.mivorio.dev530702.app1075310;

/**
 * Looks up a stream's status page for the uri it is executed with.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    /**
     * A listener that also hears why a lookup failed, before it gets AudioInfo.empty(): code -1
     * when the reply is not a status line, -2 on an I/O error, -3 on an HTTP error status.
     */
    public interface DownloadListener extends TrackInfoTask.TrackInfoLoadedListener {
        void onTrackError(String uri, int code);
    }

    /**
     * Pass a DownloadListener to also receive the negative error code.
     */
    public RemoteTrackInfoTask(TrackInfoTask.TrackInfoLoadedListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Only uris[0] is read, so the task must be executed with at least one uri.
        return readStatus(uris[0]);
    }
}
