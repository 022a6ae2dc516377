package com.mivorio.dev530702.app1075310;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of the asset it is executed with for a TrackInfoCallback. An asset has no
 * status page, so a TrackInfoLoadedListener gets AudioInfo.empty().
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTask.TrackInfoLoadedListener listener) {
        super(listener);
    }

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... afds) {
        try {
            // Only the first descriptor is used.
            return wantsTags() ? readTags(afds[0]) : AudioInfo.empty();
        } finally {
            try {
                // Closed whether reading returned or threw, so the caller must not use the
                // descriptor after execute.
                afds[0].close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }
}
