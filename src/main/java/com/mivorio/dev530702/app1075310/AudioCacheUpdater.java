package com.mivorio.dev530702.app1075310;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: records a finished download in a cache file other than the current
 * one, marking KEY downloaded with PATH's file name, and saves that file. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Differs from AudioCacheSaver's 1, so the two can run in the foreground together.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes to the foreground at once, on the quiet
        // channel of AudioCacheService.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workerNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This extra's name differs from the FILENAME extra that the loader and the saver use.
        String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.PATH");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is put on first, so both SAVED and ERROR carry it.
        broadcast.putExtra("com.mivorio.dev530702.app1075310.extra.KEY", key);
        try {
            // A published map is updated in place, so its holders see the new state as well as the
            // file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (null == map) {
                // This map has no delete listener, so files removed when it trims go unreported.
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                try {
                    map.read(openFileInput(filename));
                } catch (FileNotFoundException e) {
                    // A file not written yet starts out empty.
                }
            }
            map.setDownloaded(key, true);
            // Only PATH's last segment is stored, and getFilePath later joins it to
            // getDirectory(), so the download must sit in that folder.
            map.setFileName(key, new File(path).getName());
            // Notifies the map's statusListener, if any, on this worker thread.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // write() closes the stream; an open failure here also ends in ERROR.
            map.write(openFileOutput(filename, MODE_PRIVATE));
            broadcast.setAction("com.mivorio.dev530702.app1075310.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.mivorio.dev530702.app1075310.extra.PATH", path);
            // AUTOPLAY and its PendingIntent are echoed only on success.
            broadcast.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false));
            broadcast.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            // ERROR carries KEY but no PATH or autoplay extras.
            broadcast.setAction("com.mivorio.dev530702.app1075310.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
