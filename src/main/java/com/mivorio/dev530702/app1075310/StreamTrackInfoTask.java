package com.mivorio.dev530702.app1075310;

/**
 * Looks up the uri it is executed with: its status page for a TrackInfoLoadedListener, its tags
 * for a TrackInfoCallback.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(TrackInfoTask.TrackInfoLoadedListener listener) {
        super(listener);
    }

    public StreamTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        // The callback constructor reads tags and the listener constructor reads the status page.
        // Only uris[0] is used.
        return wantsTags() ? readTags(uris[0]) : readStatus(uris[0]);
    }
}
