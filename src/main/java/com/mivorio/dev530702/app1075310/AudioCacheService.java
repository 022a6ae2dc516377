/*
 * Keeps one in-memory audio cache map for the selected cache file and serves queries on it, both
 * through a binder and through start commands. Downloads, saves, loads and merges run in separate
 * services, and this service follows their results through the four local broadcast receivers that
 * onCreate registers. Each receiver updates the map and the shared state, then re-broadcasts
 * AudioCache events to the rest of the app. That state is currentFilename; loadingFilename and
 * savingFilename, which allow one load and one save per filename at a time; pendingDownloads and
 * foregroundCount, which keep the service in the foreground while downloads run; and
 * lastChangeTime against lastSaveTime, which decides whether a save is due. A static
 * filename-to-map registry holds the maps: startSaver registers a map there and passes only its
 * filename to the saver service, and loaded maps are looked up there by filename.
 */
package com.mivorio.dev530702.app1075310;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service and AudioCacheApi implementation whose queries and setters all delegate to the current
 * AudioCacheMap, returning defaults (-1, NONE, false, empty strings or CacheItem.empty()) once
 * onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles the saver's outcome broadcasts. Results for a filename other than savingFilename are
     * ignored. On every matching outcome it clears savingFilename and then starts any load that
     * was waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
                // Matching on savingFilename drops stale results: with savingFilename "b", a SAVED
                // broadcast for "a" changes nothing.
                if ((null != filename) && filename.equals(savingFilename)) {
                    // Recording the save time makes hasUnsavedChanges false until a later status
                    // change moves lastChangeTime past it.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing this lets startSaver accept the same filename again, because it
                    // refuses a filename equal to savingFilename.
                    savingFilename = "";
                    if ((null != pendingFilename) && (pendingFilename.length() > 0)) {
                        // startLoader also clears pendingFilename when it matches; the next line
                        // clears it either way, so a queued load is started only once.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
                if ((null != filename) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((null != pendingFilename) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
                if ((null != filename) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((null != pendingFilename) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcome broadcasts in two modes, chosen by the MERGE_AND_DELETE extra.
     * In a plain load the loaded file becomes the current cache. In a merge, another file's map is
     * folded into the current cache and that file is then deleted and marked not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
                // A LOADED broadcast without a filename, or with an empty one, is ignored in both
                // modes.
                if ((null != filename) && (filename.length() > 0)) {
                    boolean success = false;
                    if (intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.MERGE_AND_DELETE", false)) {
                        // Merging the current file into itself is skipped. success stays false, so
                        // nothing is broadcast.
                        if (!filename.equals(currentFilename)) {
                            // The merge works only if the loaded map is found in the static
                            // registry under the source filename. If it is missing, nothing
                            // changes and no broadcast goes out.
                            AudioCacheMap newCache = getCacheMap(filename);
                            if (null != newCache) {
                                // The listeners are re-attached so that deletions and status
                                // changes in the map taking over reach this service's broadcasts.
                                newCache.deleteListener = deleteCallback;
                                newCache.statusListener = statusCallback;
                                AudioCacheMap oldCache = cache;
                                if (newCache != oldCache) {
                                    if (null != oldCache) {
                                        // The old current map's items are merged into the loaded
                                        // map. The next lines make that map current and register
                                        // it under currentFilename, so the current name now holds
                                        // the combined contents.
                                        newCache.merge(oldCache);
                                    }
                                }
                                cache = newCache;
                                putCacheMap(currentFilename, cache);
                                // getFileStreamPath resolves the bare filename inside the app's
                                // private files directory, where the loaded file is looked for.
                                File sourceFile = getFileStreamPath(filename);
                                String sourcePath = sourceFile.getAbsolutePath();
                                if (sourceFile.exists()) {
                                    // The source file is deleted asynchronously and its result is
                                    // ignored, so the merge counts as done even if the delete
                                    // fails.
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    // The merged cache file is dropped either way.
                                                }
                                            }
                                    ).execute(sourcePath);
                                }
                                // The flag is persisted in SharedPreferences, so later
                                // mergeAndDelete calls for this filename do nothing, even after a
                                // restart.
                                markNotFound(AudioCacheService.this, filename);
                                if (null != cacheMaps) {
                                    // Removing the source name from the registry leaves the merged
                                    // map registered only under the current filename.
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Moving lastChangeTime forward marks the merge as unsaved, so the
                            // next saveIfChanged writes the combined map under the current
                            // filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still current. A load that
                        // finishes after the user switched files changes nothing here.
                        if (filename.equals(currentFilename)) {
                            // With the loaded map now registered, selectFile takes its lookup
                            // branch. If that map is a different object from the in-memory cache,
                            // items gathered while loading are merged into it; if it is the same
                            // object, nothing is merged.
                            selectFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // A finished load also counts as a change, so the next saveIfChanged
                            // writes the file back, including any merged items.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }

                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the filename being loaded is reported; others are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
                if ((null != filename) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
                // For a merge request, a missing file is only recorded as not found, with no error
                // broadcast, so it is never tried again.
                if (intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((null != filename) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
                // Errors from merge loads are dropped silently. Only plain loads of the file in
                // progress report an error.
                if (!intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.MERGE_AND_DELETE", false)) {
                    if ((null != filename) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records a finished download into a cache
     * file other than the current one (see the DOWNLOADED branch of FileDownloaderReceiver). For
     * keys this service counted as pending, each outcome also lowers the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.KEY");
                if ((null != key) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.PATH");
                    // The autoplay intent is sent before the bookkeeping. If it was cancelled, the
                    // exception is swallowed and processing continues.
                    if (intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing left to autoplay.
                            }
                        }
                    }
                    // A pending key was counted into foregroundCount when it started. Example:
                    // with two downloads pending the count is 2; the first SAVED lowers it to 1
                    // and the service stays in the foreground, and the second lowers it to 0,
                    // which saves if needed and removes the notification.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if ((null != pendingDownloads) && pendingDownloads.isEmpty()) {
                            // A null set stands for "no pending downloads". isPending and
                            // addPendingDownload both handle null, and the set is recreated on the
                            // next add.
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        foregroundCount--;
                        // The count is clamped at zero so that extra terminal events cannot drive
                        // it negative.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Keys not pending here are still re-broadcast as downloaded, without
                        // touching the foreground count.
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.KEY");
                if ((null != key) && (key.length() > 0) && isPending(key)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.KEY");
                if ((null != key) && (key.length() > 0) && isPending(key)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Maps the downloader's broadcasts onto the cache. isCurrent is true when the download was
     * started under the filename that is current now. A download for another file still updates
     * the current cache when that cache holds the same key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME carries the currentFilename from when startDownload or
            // cancelDownload built the request, so a file switch in between makes isCurrent false.
            boolean isCurrent = (null != cacheFilename) && cacheFilename.equals(currentFilename);
            if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                // The key is the source URI. An event is applied only when it belongs to the
                // current file or the current cache already knows the URI.
                if ((null != key) && (key.length() > 0) && (isCurrent || cache.hasItem(key))) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                    String toPath = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Adding to the set is idempotent, so a key that startDownload already added
                    // is not counted twice here. foregroundCount is not raised on this path.
                    addPendingDownload(key);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if ((null != key) && (key.length() > 0)) {
                    if (isCurrent || cache.hasItem(key)) {
                        String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                        String toPath = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH");
                        // Setting the status runs statusCallback, which moves lastChangeTime
                        // forward, so a completed download always leaves unsaved changes.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing left to autoplay.
                                }
                            }
                        }
                        // This is computed before the key is removed below; after removal
                        // isPending would return false and the foreground count would never be
                        // lowered.
                        boolean foreground = isCurrent || isPending(key);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (foreground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the block above. A key that the current cache also holds
                    // is marked there and is also handed to the updater for its own file.
                    if (!isCurrent) {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH");
                        if ((null != cacheFilename) && !cacheFilename.isEmpty()
                                && (null != key) && !key.isEmpty()
                                && (null != toPath) && !toPath.isEmpty()) {
                            // All of the downloader's extras are forwarded, so the autoplay flag
                            // and intent reach the updater, which sends them back in its SAVED
                            // broadcast. The filename, key and path are then set explicitly.
                            Intent updaterIntent = new Intent("com.mivorio.dev530702.app1075310.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev530702.app1075310.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev530702.app1075310.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if ((null != key) && (key.length() > 0) && (isCurrent || cache.hasItem(key))) {
                    long done = intent.getLongExtra("com.mivorio.dev530702.app1075310.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev530702.app1075310.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH");
                    String status = "";
                    if (null != toPath) {
                        status = toPath;
                        // The notification text is the last path segment: "/x/y/ep1.mp3" becomes
                        // "ep1.mp3". Backslash is tried only when there is no slash, and a path
                        // with neither is shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            status = toPath.substring(pos + 1);
                        }
                    }
                    // The shared builder is reused, so each update overwrites the text and
                    // progress set by earlier updates and by startDownload.
                    Notification notification = getNotificationBuilder()
                            .setContentText(status)
                            .setProgress((int) total, (int) done, false)
                            .build();
                    // This uses the same id as startForeground, so progress replaces the
                    // foreground notification in place rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if ((null != key) && (key.length() > 0)) {
                    if (isCurrent || cache.hasItem(key)) {
                        // Marking CANCELLED goes through statusCallback, so listeners hear of it
                        // and the change counts as unsaved.
                        cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }
                    // Only downloads counted into the foreground state are counted off here,
                    // including one started under a cache file that is no longer selected.
                    if (isCurrent || isPending(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if ((null != key) && (key.length() > 0)) {
                    if (isCurrent || cache.hasItem(key)) {
                        cache.setStatus(key, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is passed on; otherwise the
                        // generic error broadcast is sent.
                        if ((null != error) && (error.length() > 0)) {
                            broadcastErrorMessage(error);
                        } else {
                            broadcastError();
                        }
                    }
                    // Only downloads counted into the foreground state are counted off here.
                    if (isCurrent || isPending(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * SharedPreferences file holding the not-found flags.
     */
    private static final String PRIVATE_PREFS_NAME = "AudioCacheService";
    /**
     * Each not-found flag key is this prefix plus the cache filename: filename "a" gives key
     * "notfound_a".
     */
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";
    /**
     * Registry of maps by cache filename, static and so shared with anything that calls
     * putCacheMap or getCacheMap. It is created lazily as a ConcurrentHashMap on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    /**
     * The empty string means no cache file has been selected. setCurrentFile then treats the first
     * selection specially.
     */
    private String currentFilename = "";
    /**
     * A filename whose load waits until a save finishes; the saver receiver starts it and clears
     * this.
     */
    private String pendingFilename = "";
    /**
     * The file a loader was started for, cleared when the loader reports an outcome. It stays null
     * until onCreate registers the loader receiver.
     */
    private String loadingFilename;
    /**
     * The file being saved. startSaver refuses a second save of the same name while it is set, and
     * it stays null until onCreate sets it to "".
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The number of started downloads that have not yet ended. When it falls to zero, the service
     * saves if needed and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Source URIs of downloads this service has started or seen start. It is null when empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Set to the current time by every status change, completed merge and completed load; compared
     * with lastSaveTime in hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * An optional outside listener that statusCallback forwards every status change to; null means
     * none.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached to every map this service makes current. It turns the map's file deletion results
     * into DELETED or error broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String filename, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(filename, filePath);
            } else {
                // On failure the error carries the item name plus a localized message formatted
                // with the file path.
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built during construction, before onCreate. onCreate keeps this map and only attaches
     * statusCallback to it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);

    /**
     * Every status change in the current map passes through here, so each one marks the cache
     * unsaved, is broadcast locally and reaches statusListener.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fromUri, status);
            if (null != statusListener) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * A null map removes the entry. A null or empty filename is ignored, so an unnamed map is
     * never registered.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((null != filename) && (filename.length() > 0)) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != map) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * The flag is written with apply(), which updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((null != filename) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean(KEY_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty filename and for files never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notfound = false;
        if ((null != filename) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
            if (null != prefs) {
                notfound = prefs.getBoolean(KEY_NOTFOUND_PREFIX + filename, false);
            }
        }
        return notfound;
    }

    /**
     * Built once and reused. Its channel id "audio_cache" matches the channel onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one download. Repeated startForeground calls with the same id update the
     * one notification.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns null for a null or empty filename, when the registry has not been created yet, or
     * when nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if ((null != filename) && (filename.length() > 0)) {
            if (null != cacheMaps) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Saves under currentFilename only when hasUnsavedChanges is true, and startSaver also skips
     * an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Saves through a live instance when one is given. Otherwise it starts the service with
     * SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand saves only if that instance has unsaved
     * changes.
     */
    static void saveCache(Context context, AudioCacheService audioCacheService) {
        if (null != audioCacheService) {
            audioCacheService.saveIfChanged();
        } else {
            Intent serviceIntent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev530702.app1075310.extra.ONLY_IF_CHANGED", true);
            context.startService(serviceIntent);
        }
    }

    /**
     * The fixed capacity passed to every AudioCacheMap this class creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders wrap this instance, so bound clients call the AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // ConnectivityUtils is set up first; startDownload depends on its isConnected check.
        ConnectivityUtils.init(this);
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, notifications must name an existing channel, so the
        // low-importance "audio_cache" channel is created before any notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // An absent map, or the shared EMPTY map, is replaced by a fresh one so that status
        // changes are never written into EMPTY.
        if ((null == cache) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
        }
        cache.statusListener = statusCallback;

        // Each receiver is registered only while its field is null, and onDestroy clears the
        // fields, so a new instance registers each receiver once.
        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter();
            downloaderFilter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter();
            saverFilter.addAction("com.mivorio.dev530702.app1075310.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev530702.app1075310.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev530702.app1075310.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting savingFilename as "" means no save is in flight, so startSaver accepts
                // any name.
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter();
            loaderFilter.addAction("com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev530702.app1075310.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starting loadingFilename as "" likewise lets startLoader accept any name.
                loadingFilename = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter();
            updaterFilter.addAction("com.mivorio.dev530702.app1075310.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev530702.app1075310.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev530702.app1075310.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so outcomes of the final save below, and of any
        // work still running, no longer reach this instance.
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save must run before the map is detached and dropped, because saveIfChanged
        // reads cache and currentFilename.
        saveIfChanged();
        // The listeners are detached because the map may live on in the static registry after this
        // service is gone.
        if (null != cache) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The map is registered under the current name before the save starts, so the saver and a
     * later getCacheMap find it.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * Starts at most one save per filename at a time and ignores an empty name or a null map. The
     * map goes into the registry first, because the intent carries only the filename.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((null != filename) && (filename.length() > 0) && (null != map) && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Starts a load unless the same filename is already loading. The loaded map arrives later
     * through the loader's LOADED broadcast and the registry.
     */
    final void startLoader(String filename) {
        if ((null != filename) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Makes filename current. With no registered map, a fresh empty map becomes current at once
     * and a load is started. With a registered map, that map takes over, receiving the old map's
     * items first when save is true.
     */
    private void selectFile(String filename, boolean save) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (null == newCache) {
            // The new map is registered before the loader starts, so getCacheMap returns this
            // placeholder until the loaded map replaces it.
            cache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
            cache.statusListener = statusCallback;
            putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            AudioCacheMap oldCache = cache;
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusCallback;
            // Merging is skipped when the registered map is already the current object, which
            // would merge a map into itself.
            if (save && (null != oldCache) && (newCache != oldCache)) {
                newCache.merge(oldCache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * ArraySet ignores duplicates, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns -1 once onDestroy has dropped the map.
     */
    @Override
    public int getProgress(String fromUri) {
        if (null != cache) {
            return cache.getProgress(fromUri);
        } else {
            return -1;
        }
    }

    public void setProgress(String key, int progress) {
        if (null != cache) {
            cache.setProgress(key, progress);
        }
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.CacheState status) {
        if (null != cache) {
            cache.setProgress(key, progress, status);
        }
    }

    @Override
    public CacheItem.CacheState getStatus(String cacheKey) {
        if (null != cache) {
            return cache.getStatus(cacheKey);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    public void setStatus(String cacheKey, CacheItem.CacheState value) {
        if (null != cache) {
            cache.setStatus(cacheKey, value);
        }
    }

    /**
     * The status travels as its enum name, for example "DOWNLOADING", together with the source URI
     * in the file extra.
     */
    final void broadcastStatusChanged(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The downloader's message is sent in the file extra.
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument form, this puts the message in ERROR_MESSAGE and the item in
     * FROM_URI.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic failure: the file extra is present but empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reported when startDownload finds the file already downloaded and present, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: a null set or a null URI counts as not pending.
     */
    final boolean isPending(String fromUri) {
        return (null != pendingDownloads) && (null != fromUri) && (pendingDownloads.contains(fromUri));
    }

    public String getCacheDirectory() {
        String path = "";
        if (null != cache) {
            path = cache.getDirectory();
        }
        return path;
    }

    /**
     * With no map the directory is "", so "a.mp3" becomes "/a.mp3".
     */
    public String getCachePath(String fileName) {
        return getCacheDirectory() + "/" + fileName;
    }

    /**
     * Every action returns START_NOT_STICKY, so Android does not restart the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev530702.app1075310.AudioCache.action.START")) {
            // Starting is all this action does.
        } else if (action.equals("com.mivorio.dev530702.app1075310.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
            // A missing or empty filename falls back to the current one. If that is empty too,
            // startSaver ignores the request.
            if ((null == filename) || (filename.length() == 0)) {
                if ((null != currentFilename) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save is forced even when nothing changed since the last
            // save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev530702.app1075310.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
            if ((null == filename) || (filename.length() == 0)) {
                if ((null != currentFilename) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // An empty filename with no current file reaches startLoader, which ignores it.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev530702.app1075310.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT");
            // A null FROM_URI is rejected inside startDownload, which then returns false.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev530702.app1075310.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The result comes back as the
     * downloader's CANCELLED broadcast, which updates the status and the foreground count.
     */
    public void cancelDownload(String fromUri) {
        if ((null != cache) && (null != fromUri) && (fromUri.length() > 0)) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev530702.app1075310.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev530702.app1075310.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Acts only for items flagged as downloaded. It returns true even when there is no file path
     * or file to delete.
     */
    public boolean deleteCache(String fromUri) {
        if ((null != cache) && (null != fromUri) && (fromUri.length() > 0)
                && cache.isDownloaded(fromUri)) {
            // The value is captured into finals because the callback runs later, when the fields
            // may have changed.
            final String filename = fromUri;
            // The result goes to the map the item was found in, which stays usable after a file
            // switch or after this service is destroyed.
            final AudioCacheMap map = cache;
            // An empty or missing path changes nothing, yet the method still returns true.
            final String podcastPath = cache.getFilePath(fromUri);
            if ((null != podcastPath) && (podcastPath.length() > 0)) {
                File downloadedFile = new File(podcastPath);
                if (downloadedFile.exists()) {
                    // The delete runs in the background, and only a successful delete clears the
                    // flag, resets the status to READY and broadcasts DELETED.
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        map.setDownloaded(filename, false);
                                        map.setStatus(filename, CacheItem.CacheState.READY);
                                        broadcastDeleted(filename, podcastPath);
                                    } else {
                                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, podcastPath));
                                    }
                                }
                            }
                    ).execute(podcastPath);
                } else {
                    // With no file on disk the flag is cleared at once and no DELETED broadcast is
                    // sent; the status change still goes out through statusCallback.
                    cache.setDownloaded(filename, false);
                    cache.setStatus(filename, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A shorthand that never overwrites and passes no autoplay intent.
     */
    public boolean startDownload(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already downloaded with its file present, or
     * newly started. Returns false when there is no map, the URI is null or empty, or the device
     * is offline.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if ((null != cache) && (null != fromUri) && (fromUri.length() > 0)) {
            // If the flag is set but the file is gone, this falls through and downloads again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                File cachedFile = new File(toPath);
                if (cachedFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (ConnectivityUtils.isConnected()) {
                // The foreground notification is started, and the count raised, only for a download
                // that starts, so a terminal event of that download lowers it again.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The item is QUEUED before the downloader runs; DOWNLOADING and the final states
                // come from its broadcasts.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created in case it does not exist yet; the result of
                // mkdirs is not checked.
                new File(cache.getDirectory()).mkdirs();
                // The file name is stored on the item so that getFilePath below returns the target
                // path sent to the downloader.
                String cacheFilename = cache.createFileName(fromUri);
                cache.setFileName(fromUri, cacheFilename);
                Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);
                downloader.putExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH", cache.getFilePath(fromUri));
                downloader.putExtra("com.mivorio.dev530702.app1075310.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", autoplay);
                // The current filename tags the download so its broadcasts can tell whether they
                // still belong to the selected cache file.
                downloader.putExtra("com.mivorio.dev530702.app1075310.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.mivorio.dev530702.app1075310.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != autoplayIntent) {
                    downloader.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only skips the already-cached check above; the downloader
                // always receives false here.
                downloader.putExtra("com.mivorio.dev530702.app1075310.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                // Lists text/html as unacceptable, in addition to the audio Accept header.
                downloader.putStringArrayListExtra("com.mivorio.dev530702.app1075310.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(downloader);
                // The key is marked pending only after the downloader is started, matching the
                // count raised above.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the current cache file. The same name, or an empty one, does nothing. From no
     * selection the loaded map takes over the in-memory items. From "a" to "b", "a" is registered
     * and saved first, and "b" replaces the map without merging. With no map at all, the file is
     * selected without merging.
     */
    public void setCurrentFile(String filename) {
        // A null filename is not handled here; only an empty one is skipped.
        if (filename.length() > 0) {
            if (null != cache) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((null != currentFilename) && (currentFilename.length() > 0)) {
                    saveCurrent();
                } else {
                    selectFile(filename, true);
                    return;
                }
            }
            selectFile(filename, false);
        }
    }

    /**
     * Asks the loader to load another cache file so that it can be merged into the current one.
     * Names marked not found, and the current name, are skipped. The merge, the deletion and the
     * marking happen later in AudioCacheLoaderReceiver.
     */
    public void mergeAndDelete(String fromFilename) {
        if (fromFilename.length() > 0) {
            if (!isNotFound(this, fromFilename)) {
                if (!fromFilename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.FILENAME", fromFilename);
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    public boolean isDownloaded(String fromUri) {
        if (null != cache) {
            return cache.isDownloaded(fromUri);
        } else {
            return false;
        }
    }

    public CacheItem getItem(String fromUri) {
        if (null != cache) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public String getFilePath(String fromUri) {
        if (null != cache) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    public String getFileName(String fromUri) {
        if (null != cache) {
            return cache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    public boolean hasItem(String fromUri) {
        if (null != cache) {
            return cache.hasItem(fromUri);
        } else {
            return false;
        }
    }

    /**
     * Sets only the downloaded flag; the item's status is left unchanged.
     */
    public void setFlag(String key, boolean value) {
        if (null != cache) {
            cache.setDownloaded(key, value);
        }
    }

    /**
     * Both times start at zero, so this is false until a change. Example: a change at 1000 and a
     * save at 1500 give false; another change at 2000 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
}
