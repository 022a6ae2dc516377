/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * asset folder and sound type from extras and gets an input stream from openTrack. It then
 * registers a MediaStore entry flagged for that type, writes the file through it and sets it as
 * the default sound. Android Q and later write through the content resolver into a relative path;
 * earlier versions write a file directly and record its absolute path. The outcome is sent as a
 * local broadcast whose action is PREFIX plus RINGTONE_SET or ERROR.
 */
package com.mivorio.dev530702.app1075310;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track into the public ringtones, notifications or alarms folder, adds it to MediaStore
 * and makes it the default sound of that type; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra keys read here and the broadcast actions sent, so callers and
     * receivers must build them with this same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev530702.app1075310.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Example: TYPE_ALARM picks the alarms folder. Any value other than notification or alarm,
        // including the default, picks ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The uri's last segment serves as the file name, the display name and the source of the
        // MIME type guess.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String result;
        try {
            InputStream in = openTrack(item, folder, name);
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // For the three known types exactly one of these flags is true.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri uri;
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore places the file in the public folder itself; it refuses a given path.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    out = new FileOutputStream(file);
                }
                // The copy finishes before the default is set, so the new default points to a
                // complete file.
                DownloadHelper.copy(in, out, DownloadHelper.NO_PROGRESS);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                in.close();
            }
            result = "RINGTONE_SET";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Asset (folder/uri), local file, or remote: the downloaded copy, else a fresh download into the
     * app's cache folder.
     */
    private InputStream openTrack(AudioItem item, String folder, String name) throws IOException {
        if (item.isAsset()) {
            // An empty folder means the uri is a path from the asset root; for example, folder
            // "sounds" and uri "bell.ogg" open "sounds/bell.ogg".
            return getAssets().open(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        String path = item.isRemote() ? AudioService.getDownloadedPath(item) : item.uri;
        // A null path means a remote track has no downloaded copy yet, so it is fetched into the
        // cache folder under the same name and read from there.
        if (path == null) {
            File file = new File(getCacheDir(), name);
            DownloadHelper.download(item.uri, file, "audio/*", null, DownloadHelper.NO_PROGRESS);
            path = file.getPath();
        }
        return new FileInputStream(path);
    }
}
