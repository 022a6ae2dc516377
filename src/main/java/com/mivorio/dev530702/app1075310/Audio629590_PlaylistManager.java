/*
 * Runs playlist work on the IntentService's single worker thread. Load intents read a saved
 * playlist from a file and check its age. Expand intents add tracks from resource string arrays to
 * the playlist held in the static loadedPlaylist, and save intents write that playlist out. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and its helpers. Results go out as local
 * broadcasts, and a loaded or expanded playlist replaces loadedPlaylist, which later expand and
 * save intents read. Cancel intents are caught in onStartCommand on the main thread so they can
 * flag work already running on the worker thread.
 */
package com.mivorio.dev530702.app1075310;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio629590_PlaylistManager extends IntentService {

    /**
     * Intent actions dispatched in onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.action.SAVE";
    /**
     * Local broadcast actions; the error and not-loaded broadcasts also carry the current status
     * name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, without the Audio629590 segment, so
     * senders and receivers must use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.STATUS";

    /**
     * Private SharedPreferences file holding the status under KEY_STATUS; readStatus reads the
     * same file, so the last status stays readable after the service has stopped.
     */
    private static final String PREFS_NAME="com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager";
    private static final String PREFIX="com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.";

    private static final String KEY_STATUS="STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; the main-thread methods cancel a running load by
     * writing its state field.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so every later load or expand handled by this
     * service instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance; expand and save read it instead of taking a
     * playlist from the intent, and other classes share it through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a load built here accepts a
     * file of any age; an intent without this extra defaults to one day in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio629590_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens, is neither cancelled nor failed, and is young
     * enough; a stale file sets STALE and returns null, which onHandleIntent reports as not
     * loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        // Every path sets a status; a cancelled or failed open sets CANCELLED_LOADING or
        // ERROR_LOADING and returns null.
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.hasFailed()) {
                        // The age is measured from before load() was called, so time spent opening
                        // does not count toward it.
                        long age = now - playlistStore.timestamp;
                        // Example: with maxAge 86400000 and a file stamped 3600000 ms before now,
                        // age is 3600000 and is accepted; a timestamp later than now gives a
                        // negative age and counts as stale, and a max age of 0 or less skips the
                        // check.
                        if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                            playlist = playlistStore.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist here, before onHandleIntent checks
                            // for cancellation and before any broadcast is sent.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is NOT_FOUND rather than an error, and onHandleIntent sends it as
                // a not-loaded broadcast carrying that status, not as an error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Audio629590_PlaylistManager() {
        super("Audio629590_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every send method depends on it.
        broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // The loader is cancelled by writing its state field, the same way onDestroy
                    // does it.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; otherwise a load is
        // cancelled, but only while it is running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename is an error reported without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and overrides its result:
                    // a playlist that did load is dropped, status becomes CANCELLED_LOADING and an
                    // error broadcast goes out instead of a loaded one.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            sendLoadedBroadcast(filename, playlist);
                        } else {
                            sendNotLoadedBroadcast(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever the last load, expand or setLoadedPlaylist left here; when
                // nothing is held, an error broadcast with neither filename nor id is sent.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    // Precondition: callers must supply all four resource ids, each naming a
                    // string array resource; a missing extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename that is not empty; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING with
                    // an error broadcast.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel that arrived before this intent ran stops the expansion before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    }else if(playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander copies stationId, didlLite, serverId and options
                                // from the source playlist so the expanded playlist keeps them.
                                expander.stationId = playlist.stationId;
                                expander.didlLite = playlist.didlLite;
                                expander.serverId = playlist.serverId;
                                expander.options = playlist.options;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a result built by an expander that was
                    // cancelled midway is discarded and reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist first; the broadcast then makes
                        // it the new loadedPlaylist before the optional save writes it.
                        AudioService.onPlaylistExpanded(expanded);
                        sendExpandedBroadcast(expanded);
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this moment; with nothing held,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new loader that becomes playlistStore, and holds SAVING during the
     * write so onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Every status change is written through to SharedPreferences, so readStatus in another
     * component sees the change at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(KEY_STATUS, newStatus);
    }

    private void storeStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key,statusValue.name());
                // commit writes synchronously; every setStatus call comes from the worker thread,
                // so the main thread does not wait on it.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId){
        Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers tell error kinds apart by this status name, because filename and playlist
            // id are each added only when not null.
            intent.putExtra(EXTRA_STATUS,status.name());
            if(filename != null){
                intent.putExtra(EXTRA_FILENAME,filename);
            }
            if(playlistId != null){
                intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
            }
            broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist){
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sending this broadcast is also what publishes the expanded playlist as
            // loadedPlaylist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
           broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendLoadedBroadcast(String loadedFrom, Playlist playlist){
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing here means a load only replaces loadedPlaylist when it was not cancelled.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, loadedFrom);
            intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getPrefix(){
        return PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value is turned back into the
     * enum by its name.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result=PlaylistStatus.UNKNOWN;
        SharedPreferences settings=context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if(settings != null && settings.contains(KEY_STATUS)){
            result=PlaylistStatus.valueOf(settings.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status= readStatus(context);
        // An expansion in progress also counts as loading.
        return (status== PlaylistStatus.LOADING) || (status== PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status= readStatus(context);
        return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status= readStatus(context);
        return status==PlaylistStatus.EXPANDING;
    }
}
