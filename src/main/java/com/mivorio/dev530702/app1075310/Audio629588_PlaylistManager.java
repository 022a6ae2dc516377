/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as readStatus and
 * isLoading can report progress to other components without binding. A successful load or
 * expansion replaces the static currentPlaylist and notifies AudioService, and an expansion can go
 * on to a save. Cancel requests are handled in onStartCommand on the main thread, which flags the
 * service and cancels the live loader or expander. onHandleIntent checks those flags again once
 * the long work returns.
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

public class Audio629588_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all share the getPrefix() string, so a receiver must match the
     * full prefixed value.
     */
    private static final String ACTION_CANCEL = String.valueOf(getPrefix())
            + "action.CANCEL";
    private static final String ACTION_EXPAND = String.valueOf(getPrefix())
            + "action.EXPAND";
    private static final String ACTION_LOAD = String.valueOf(getPrefix())
            + "action.LOAD";
    private static final String ACTION_SAVE = String.valueOf(getPrefix())
            + "action.SAVE";
    private static final String BROADCAST_ERROR_EVENT_TYPE = String
            .valueOf(getPrefix()) + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED_EVENT_TYPE = String
            .valueOf(getPrefix()) + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED_EVENT_TYPE = String
            .valueOf(getPrefix()) + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_EVENT_TYPE = String
            .valueOf(getPrefix()) + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED_EVENT_TYPE = String
            .valueOf(getPrefix()) + "broadcast.PLAYLIST_SAVED";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String FILENAME = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME";
    /**
     * Default maximum age of 24 hours (86,400,000 ms), used only when a load intent carries no
     * max-age extra.
     */
    private static final long FILE_MAX_AGE = 86400000L;
    private static final String FILE_MAX_AGE_EXTRA = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_STATUS_EXTRA = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.STATUS";
    private static final String PREFERENCES_FILE = "com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String TITLES_RES_ID = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.TITLES_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev530702.app1075310.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so the playlist survives between service instances and is shared with
     * getCurrentPlaylist/setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can cancel a load or
     * save in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio629588_PlaylistManager() {
        super("Audio629588_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a load from this intent accepts
     * a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio629588_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(FILE_MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus. It falls back to UNKNOWN when nothing has been
     * stored yet, so callers can poll before the service has ever run.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings = context
                .getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if ((settings != null)
                && (settings.contains(STATUS_KEY)))
            result = PlaylistStatus.valueOf(settings
                    .getString(STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough. Every other
     * outcome sets a status and returns null, and the caller turns that status into a broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {

            Playlist playlist = null;
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // A cancelled or failed load sets CANCELLED_LOADING or ERROR_LOADING and returns
                // null.
                if ((this.playlistStore.isCancelled())
                        || (this.playlistStore.hasFailed())) {
                    setStatus(this.playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // A timestamp in the future gives a negative age, which also counts as stale.
                // Example: maxAge 86,400,000 and a file written two days ago give an age of
                // 172,800,000, so the result is STALE and null.
                long age = now - this.playlistStore.timestamp;
                if (maxAgeMillisecs > 0L) {
                    if ((age < 0L) || (age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = this.playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // storage.
        if ((playlist == null) || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);

        try {
            this.playlistStore.save(this, filename);
            // On success the method returns here; an IOException falls through to the error status
            // and broadcast below.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted at once, so the static readers see the same state as this
     * instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS_KEY, this.status);
    }

    private void saveStatus(String key,
            PlaylistStatus statusValue) {
        SharedPreferences settings = getSharedPreferences(
                PREFERENCES_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings
                    .edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously before returning, so a readStatus call made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_EVENT_TYPE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status, so callers must call setStatus before
        // broadcastError to report the right cause.
        intent.putExtra(PLAYLIST_STATUS_EXTRA, this.status.name());
        if (filename != null)
            intent.putExtra(FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_EVENT_TYPE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return "com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, since an expansion may
        // end in a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster has to exist before onHandleIntent runs, as every outcome is sent
        // through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a pending or running load has its state forced to
        // CANCELLED.
        if ((this.status != PlaylistStatus.SAVING)
                && (this.playlistStore != null)
                && (this.playlistStore.isPending() || this.playlistStore.isRunning()))
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.playlistExpander != null)
                && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // With no max-age extra the 24-hour default applies; createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(FILE_MAX_AGE_EXTRA,
                        FILE_MAX_AGE);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // && binds tighter than ||, so any one of the three cancel signals is enough.
                    // CANCELLED_LOADING then replaces whatever status loadPlaylist set.
                    if (this.cancelled || (this.playlistStore != null)
                            && (this.playlistStore.isCancelled())
                            || (this.playlistExpander != null)
                            && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED_EVENT_TYPE);
                        loadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(FILENAME, filename);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA,
                                playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        Intent failedIntent = new Intent();
                        failedIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED_EVENT_TYPE);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failedIntent.putExtra(PLAYLIST_STATUS_EXTRA,
                                this.status.name());
                        failedIntent.putExtra(FILENAME, filename);
                        this.broadcaster.sendBroadcast(failedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works on the playlist already in memory, so a load must have set
                    // currentPlaylist first; without one it ends in ERROR_EXPANDING.
                    Playlist playlist = currentPlaylist;
                    if (playlist != null) {
                        String id = playlist.id;
                        Playlist expanded = null;
                        // Resource ids default to 0 when the extras are missing.
                        int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(FILENAME);
                        boolean save = false;
                        // A missing filename does not block reading the save flag; savePlaylist
                        // then rejects the null name with ERROR_SAVING.
                        if (!"".equals(filename)) {
                            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        } else if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.playlistExpander = new Playlist.PlaylistExpander(
                                        playlist.id,
                                        playlist.title);

                                if (this.playlistExpander != null) {
                                    // The expander starts from the current playlist's id and
                                    // title, copies its artist, album, image and genre, and
                                    // appends tracks from the four resource string arrays.
                                    Playlist.PlaylistExpander expander = this.playlistExpander;
                                    expander.artist = playlist.artist;
                                    expander.album = playlist.album;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.genre = playlist.genre;
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // Cancellation is checked again after expanding, since onStartCommand can
                        // cancel the expander while addTracks is running; the id was captured
                        // beforehand for the error broadcast.
                        if ((this.playlistExpander != null)
                                && (this.playlistExpander
                                        .isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null,
                                    id);
                            return;
                        }

                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED_EVENT_TYPE);
                            expandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after AudioService has been told
                            // and before the broadcast, so receivers reading getCurrentPlaylist
                            // see the expanded playlist.
                            currentPlaylist = expanded;
                            expandedIntent
                                    .putExtra(PLAYLIST_ID_EXTRA,
                                            expanded
                                                    .id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                            // A chained save moves the status on from EXPANDED to SAVING and then
                            // SAVED or ERROR_SAVING.
                            if (save)
                                savePlaylist(expanded, filename);
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves whatever currentPlaylist holds; if it is still null the save fails
                    // with ERROR_SAVING.
                    savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
                    return;
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand.
                }
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would only see the intent after the current job ends.
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistStore != null)
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                stopSelf();
            }
        // The cancel intent is still queued through super, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
