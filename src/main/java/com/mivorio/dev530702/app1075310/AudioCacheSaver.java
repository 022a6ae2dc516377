package com.mivorio.dev530702.app1075310;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map published under a file name (AudioCacheService.putCacheMap) to that
 * private file. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's 2, so both workers can hold a foreground notification at
     * the same time.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes to the foreground at once, on the quiet
        // channel of AudioCacheService.
        startForeground(NOTIFICATION_ID, workerNotification(this));
    }

    /** The low-priority notification a cache worker shows while it runs in the foreground. */
    static Notification workerNotification(Context context) {
        // Sets only a category and an icon, with no title or text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
        // The map stays published after it is saved here.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (null == map) {
            // Nothing is published under this name, so there is nothing to save.
            result = "com.mivorio.dev530702.app1075310.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // openFileOutput in MODE_PRIVATE replaces the file's old contents, and write()
                // closes the stream.
                map.write(openFileOutput(filename, MODE_PRIVATE));
                result = "com.mivorio.dev530702.app1075310.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                result = "com.mivorio.dev530702.app1075310.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // Each outcome above goes out as its own action, carrying the file name.
        sendResult(this, filename, new Intent(result));
    }

    /** Broadcasts a cache worker's result with the file name. */
    static void sendResult(Context context, String filename, Intent broadcast) {
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, or they will not match these
        // broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev530702.app1075310.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
