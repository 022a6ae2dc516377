package com.mivorio.dev530702.app1075310;

/**
 * What the list adapters and screens read from the audio cache.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * fromUri is the cache key, which is the track's uri.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}
