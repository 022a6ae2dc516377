/*
 * Runs playlist load, expand and save requests one at a time on a background worker, with the
 * intent's action choosing the branch in onHandleIntent. Each step records its progress as a
 * PlaylistStatus in a field and in private shared preferences, so other components can poll it
 * through readStatus and the is* helpers. Outcomes are reported as local broadcasts. A loaded or
 * expanded playlist is kept in a static field; EXPAND and SAVE work on that field, so a load or
 * setCurrent must come first. CANCEL intents are acted on in onStartCommand on the main thread as
 * soon as they arrive, by setting flags that the worker checks.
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

public class Podcast40149_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue empties; later EXPAND and SAVE intents and other components read it through
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while the worker
     * assigns and uses these; the loader is replaced for each load and save, the expander for each
     * expansion.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; broadcasts send its name, and onDestroy reads it
     * to leave a running save alone.
     */
    private volatile PlaylistStatus status     = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset here, so from then on this instance reports
     * loads as cancelled and skips expansions.
     */
    private volatile boolean        cancelled  = false;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A LOAD intent built without this method's max age extra falls back to one day (86400000 ms)
     * in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.action.LOAD",
                null, context, Podcast40149_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 disables the staleness check
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads the status that writeStatusPref stored, so it works without a reference to the
     * service; it gives UNKNOWN when nothing is stored, and valueOf throws if the stored string is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public Podcast40149_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast40149_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, and onCreate runs before any
        // intent reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled, but a save is left to finish
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (null != intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is written before the filename is checked, so isLoading reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent
                                .getLongExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        86400000L);

                // A null filename leaves the filename extra out of the ERROR broadcast; an empty
                // one is sent as given.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any one of three signals counts as cancelled: the flag from a CANCEL intent,
                    // or the loader or expander reporting itself cancelled, as onDestroy may have
                    // set. Then CANCELLED_LOADING is reported even if a playlist was read, and the
                    // static playlist stays unchanged.
                    if (!cancelled && (null == loader || !loader.isCancelled())
                                   && (null == expander || !expander.isCancelled())) {
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(
                                    "com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting because the intent carries only the id;
                            // receivers fetch the playlist itself through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(
                                    "com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra(
                                    "com.mivorio.dev530702.app1075310.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            // A null playlist here leaves the reason set inside loadPlaylist, such
                            // as STALE or NOT_FOUND, in status; it travels in the STATUS extra.
                            Intent failedIntent = new Intent();
                            failedIntent.setAction(
                                    "com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failedIntent.putExtra(
                                    "com.mivorio.dev530702.app1075310.PlaylistManager.extra.STATUS", status.name());
                            failedIntent.putExtra(
                                    "com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(failedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if ("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPANDING is written before the loaded playlist is checked; isLoading and
                // isSaving both report true for it.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    // Kept so the error broadcasts below carry the id of the playlist that was to
                    // be expanded, not of a result.
                    final String unexpandedPlaylistId = playlist.id;

                    // A missing resource id extra becomes 0 and is passed as is to expandPlaylist.
                    final int filesResId = intent.getIntExtra(
                                    "com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                                    "com.mivorio.dev530702.app1075310.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                                    "com.mivorio.dev530702.app1075310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                                    "com.mivorio.dev530702.app1075310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(
                            "com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME");
                    // Saving needs both the SAVE_AFTER_EXPANDING flag and a filename that is not
                    // empty; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename)
                                    ? intent.getBooleanExtra(
                                            "com.mivorio.dev530702.app1075310.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false) : false;
                    final Playlist newPlaylist;

                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        newPlaylist = expandPlaylist(playlist, filesResId, titlesResId,
                                descriptionsResId, trackTypesResId);
                    }

                    // The expander is checked before the result because a cancel can arrive while
                    // expandPlaylist runs; the built playlist is then dropped and the loaded one
                    // stays in place.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (newPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before the static field is
                        // replaced and before broadcast receivers.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (null != newPlaylist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    "com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            expandedIntent.putExtra(
                                    "com.mivorio.dev530702.app1075310.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // With nothing loaded, the ERROR broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist writes SAVING again, or replaces it with ERROR_SAVING when no
                // playlist is loaded or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(
                        "com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start, before the intent is handed to super for queueing,
     * so a CANCEL takes effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a running expander. The CANCEL
                // intent still goes to super below like any other, and onHandleIntent does nothing
                // with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Prefix of every action and broadcast string here; the extra keys lack the Podcast40149
     * segment and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.";
    }

    /**
     * Null until a load or expansion succeeds or setCurrent supplies a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the header is stale, cancelled, failed, missing or unreadable; the reason
     * is left in status, except on cancel, which the caller reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Put in the field before load runs, so onStartCommand and onDestroy can cancel it
        // mid-read.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (null != loader) {
            try {
                // Sampled before the read, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With now = 1000 and a header timestamp of 400 the age is 600; a negative age
                    // means a timestamp in the future and is treated as stale.
                    final long playlistAge = now - loader.timestamp;
                    // A negative max age also skips the age test.
                    if (maxAgeMillisecs > 0 &&
                            (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        // Playlist is too old - do nothing.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The body is read only after the age check passes; AudioService is told
                        // before onHandleIntent checks for a cancel.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This is caught ahead of its superclass IOException, so a missing file gets
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist with the source's id, title and metadata plus tracks from four
     * string-array resources; it returns null when the playlist or the resources are null.
     */
    private Playlist expandPlaylist(Playlist playlist,
                                int filesResId, int titlesResId, int descriptionsResId,
                                int trackTypesResId) {
        Playlist ret = null;
        String[] files        = null;
        String[] titles       = null;
        String[] descriptions = null;
        String[] trackTypes   = null;

        final Resources res = getResources();
        if (null != playlist && null != res) {

            // Put in the field before the arrays are read, so a CANCEL or onDestroy can cancel
            // this expander; onHandleIntent then sees isCancelled.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (null != expander) {
                files        = res.getStringArray(filesResId);
                titles       = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descriptionsResId);
                trackTypes   = res.getStringArray(trackTypesResId);
                // The id and title went into the constructor; the remaining metadata is copied
                // here.
                expander.artist   = playlist.artist;
                expander.genre    = playlist.genre;
                expander.album    = playlist.album;
                expander.imageUrl = playlist.imageUrl;
                ret = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return ret;
    }

    /**
     * Ends with SAVED and a PLAYLIST_SAVED broadcast, or with ERROR_SAVING and an ERROR broadcast
     * for a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds this saving loader; onDestroy leaves it alone while status is
            // SAVING, but a CANCEL intent still sets its state.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change goes to the field, for this instance's broadcasts and onDestroy, and to
     * preferences, for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(
                "com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, and setStatus is only reached from onHandleIntent
                // on the worker, so readStatus sees the value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so the caller sets the reason first; filename and id
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            errorIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Counts EXPANDING as loading too; since it reads preferences, it gives the last status
     * written even with no service running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports true for EXPANDING as well, whether or not SAVE_AFTER_EXPANDING was set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Swaps the static playlist with no status change or broadcast; later EXPAND and SAVE intents
     * act on it.
     */
    static void setCurrent(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
