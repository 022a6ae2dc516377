package com.mivorio.dev530702.app1075310;

/**
 * Receives a file's tags from a track-info task; info is null when they could not be read.
 */
public interface TrackInfoCallback {

    /**
     * A null info means the tags could not be read. A null field means only that one tag is
     * absent.
     */
    void onTrackInfoReceived(TrackInfo info);
}
