/*
 * Loads a saved audio cache on the IntentService worker thread. The private file named by FILENAME
 * is read into a fresh map, capped at AudioCacheService.getMaxCacheSize(), and the map is
 * published under that name. The result goes out through AudioCacheSaver.sendResult as LOADED,
 * FILE_NOT_FOUND or ERROR, and it carries back the request's MERGE_AND_DELETE flag, which is false
 * when the request left it out.
 */
package com.mivorio.dev530702.app1075310;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a private cache file into a new map and publishes it with AudioCacheService.putCacheMap
 * before reporting LOADED, so the receiver finds it by file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
        String result;
        try {
            // The map has no delete listener, so if read trims entries past the size cap, the
            // downloaded files of those entries are still deleted but no callback reports it.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            map.read(openFileInput(filename));
            AudioCacheService.putCacheMap(filename, map);
            result = "com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // This is caught before IOException because it is a subclass of it, so a missing file
            // is reported apart from a read failure; neither case publishes a map.
            result = "com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.ERROR";
        }
        AudioCacheSaver.sendResult(this, filename, new Intent(result).putExtra(
                "com.mivorio.dev530702.app1075310.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.MERGE_AND_DELETE", false)));
    }
}
