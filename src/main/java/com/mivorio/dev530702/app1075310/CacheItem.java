package com.mivorio.dev530702.app1075310;

import android.content.Context;

/**
 * One entry of the audio cache index, keyed by the audio's URI.
 */
public class CacheItem {

    /**
     * State of a cached or playing item; sent by name in the STATUS extra.
     */
    public enum CacheState {
        /**
         * Receivers get these names in the STATUS extra, so renaming a constant changes what they
         * read.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        /**
         * The localized label for status text; NONE gives an empty string.
         */
        public String getDisplayString(Context context) {
            switch (this) {
                case QUEUED: return context.getString(R.string.status_queued);
                case DOWNLOADING: return context.getString(R.string.status_downloading);
                case DOWNLOADED: return context.getString(R.string.status_downloaded);
                case READY: return context.getString(R.string.status_ready);
                case CANCELLED: return context.getString(R.string.status_cancelled);
                case ERROR: return context.getString(R.string.status_error);
                case PLAYING: return context.getString(R.string.status_playing);
                case STREAMING: return context.getString(R.string.status_streaming);
                case PAUSED: return context.getString(R.string.status_paused);
                case STOPPED: return context.getString(R.string.status_stopped);
                default: return "";
            }
        }
    }

    /**
     * empty() always returns this one object, and its fields are public, so changing them changes
     * them for every caller.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /**
     * The audio's URI, also the index key.
     */
    public String key;
    /** The downloaded flag. */
    public boolean cached;
    /** Name of the downloaded file inside the cache directory. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Saved playback position in ms, -1 for none. */
    public int progress = -1;
    public long lastUsed;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
