/*
 * Shows a podcast's tracks in a RecyclerView and drives playback and downloads through two bound
 * services, one that plays audio and one that caches files. At creation the list is either
 * requested from a playlist manager service, which answers later by local broadcast, or built at
 * once from resource arrays. The receiver for that broadcast swaps in the new list, hands it to
 * the player and refreshes the adapter. onStart binds both services and registers four local
 * receivers, and onStop saves state, cancels the background cache sync, unbinds and unregisters in
 * a fixed order. A background task reconciles each track's cache record with the files on disk and
 * with what the player reports, while context-menu and toolbar actions send intents to play,
 * pause, stop, rewind, download, delete, share or set a ringtone.
 */
package com.mivorio.dev530702.app1075310;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter is built with this activity passed three times, as click listener, context-menu
 * listener and data source, so row clicks land in onItemClick and long presses in
 * onCreateItemContextMenu. Context-menu entries carry an action code as their group id and the
 * track index as their item id, and onContextItemSelected decodes them that way.
 */
public class Podcast40149 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterSource, PlaylistAdapter.CacheAdapterSource {

    /**
     * Holds the pending ringtone request across the asynchronous permission steps. A value of -1
     * means nothing is pending. setRingtoneWithPermission and requestWriteSettingsPermission set
     * it. onActivityResult and onRequestPermissionsResult read it and clear it once the request
     * ends.
     */
    private int pendingRequestCode = -1;
    /**
     * The track index that goes with pendingRequestCode. It is set and cleared together with that
     * field, so both are either -1 or both describe one request.
     */
    private int pendingTrackIndex = -1;

    /**
     * True while the track info dialog (id 2) should be on screen. It is saved in
     * onSaveInstanceState and cleared by the dialog's OK button or by cancelling, so a recreated
     * activity knows whether to show it again.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured from the live view
     * when state is saved, reset to 0 for each new dialog, and reapplied by onPrepareDialog after
     * the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections. onPrepareDialog hides a whole section when its text is
     * null or empty. showTrackInfo sets artist, album and year to empty strings, so those sections
     * show only what saved state restores.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog for id 2 and kept, so onPrepareDialog and
     * onSaveInstanceState work on the same view tree.
     */
    private View trackInfoView; // track info popup
    /**
     * The track whose info is being fetched. A non-null value makes onPrepareDialog for the
     * progress dialog (id 3) start a fetch. It is stored as a parcelable, so a fetch in progress
     * restarts after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * Last status text, which the player's ERROR broadcast sets. It is saved and restored so the
     * title view shows the same message after recreation.
     */
    private String statusText;

    /**
     * Static, so all instances share it. onCreateItemContextMenu offers the download and
     * download-and-play entries only while it is true.
     */
    private static boolean showDownloadAndPlay = true;
    private static MivorioActivity.NavigationHelper navigationChecker = new MivorioActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate fills it from AppInfo. It selects the page title used as share text
     * when a track gives no description.
     */
    int pageIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Records a refresh spinner request made before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh item stays in the options menu. It is true only for a list the manager
     * can expand.
     */
    private boolean refreshNeeded;
    /**
     * Null until the menu is built, and null whenever refresh is removed from the menu. The
     * spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Computed by Playlist.isExpandable from the track type and file resource arrays. When true,
     * the list is loaded, expanded and saved through the playlist manager service rather than
     * built directly.
     */
    private boolean playlistExpandable;
    private int toolbarColor;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Each flag gates one context-menu action group. Groups 1, 2 and 3 start the ringtone,
     * notification or alarm flow only when the matching flag is true. The share flags control the
     * context share entry and the toolbar share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * consumed once, by updateAdapter or by the audio service connection, whichever first finds
     * both the list and the player.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing index 0 when no explicit track is given. It is cleared alongside
     * autoPlayTrack.
     */
    private boolean autoPlayFirst;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * A single Toast reused by setRepeatMode, so quick repeated taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * audioBound is true between connect and disconnect or onStop. audioBindRequested blocks a
     * second bindService while one is in flight. onStop unbinds if either flag is set.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Wires the player to this list when the service connects: adopt ours if the player is empty,
     * or share the player's instance if it holds the same collection. A player busy with another
     * collection is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The result is null-checked below
            // before the service is used.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            // Nothing is pushed until both a list and a service exist. If the list loads later,
            // the playlist manager receiver does the hand-off instead.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or absent player list takes ours, with player type 2, and is marked
                // active.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else {
                    // Same collection: the activity switches to the service's instance so that
                    // both sides share one current index and playback state, and the adapter is
                    // pointed at that instance too.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(serviceList);
                        }
                    }
                }
                // Cache records are reconciled now that the current item can be compared with the
                // player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
                // An explicit track index wins over autoPlayFirst. Both flags are cleared, so a
                // later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Forces onPrepareOptionsMenu to run again, because the visibility of the "go to
            // current track" item depends on the bound player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, so the audioService reference stays until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };

    /**
     * Set when the cache connection binds and cleared in onStop. cacheBindPending stops onStart
     * from binding twice before the connection arrives.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Connects the cache service, picks its data file, reactivates the player if it holds this
     * collection, gives the adapter access to cache states, and runs a sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared file is selected first, then the activity-specific file is passed to
            // mergeAndDelete. onStart repeats the same two calls when the service is already
            // bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast40149_cache.dat");

			// The player is marked active again only when it holds the same collection as this
			// activity.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			
            // Lets rows display download and play states from the cache service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setAudioCache(audioCacheService);
            }
            // A fresh sync runs on every connect, because the cache service was unavailable to any
            // earlier run.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter stops reading cache states. The audioCacheService reference itself is
            // cleared later, in onStop.
            cacheBound = false;

            cacheApi = null;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setAudioCache(null);
            }
        }
    };

    /**
     * The sync currently running, cancelled in onStop. Other code replaces it with a new task on
     * each connect or cache LOADED broadcast.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Uri of the last live stream whose info query came back with status 0 or 3, so it is not
     * queried again. It is saved under "LastBad7Html". volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastBadUri;

    /**
     * The running info fetch. It is cancelled by the progress dialog's cancel and by onDestroy,
     * and cleared in showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;

    private SeekBar seekBar;
    private TextView currentTimeText;
    /**
     * Looked up lazily by setStatusText and set back to null in playTrack and onStop, so the next
     * use finds the view again.
     */
    private TextView titleText;

    private boolean timeBlinkOn = false;
    /**
     * Each tick flips the current-time view: the view is shown when timeBlinkOn was true and
     * hidden when it was false, and then the flag is inverted.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (timeBlinkOn)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                // Toggled only when the view exists, so the blink phase does not advance while
                // there is no view.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the player position into the seek bar and time text. It reposts itself every 1000 ms
     * only while the player reports playing, so the loop stops once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The player returns -1 when it has no position. The bar then receives -1 and
                    // the label shows "0:00" rather than a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText(TimeFormatter.formatTime(position));
                        }
                    }
                    else {
                        seekBar.setProgress(position);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Display rotation read at the end of onCreate. It stays -1 when the window manager returns no
     * display.
     */
    private int rotation = -1;

    /**
     * Reconciles every track's cache record with the files on disk and with the player's state,
     * off the main thread. It returns a Boolean telling onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() { }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean bQueueChanged = false;
            // The services are read once, because onStop clears the fields while this task runs.
            final AudioCacheService audioCacheService = Podcast40149.this.audioCacheService;
            final AudioService audioService = Podcast40149.this.audioService;

            // With no list or no cache service the run changes nothing and returns false. The
            // connect callback starts a new sync once the cache service binds.
            if (playlist != null && audioCacheService != null) {
                // The connectivity flag is read once per run. A network change during the loop is
                // not seen until the next sync.
                boolean connected = ConnectivityUtils.isConnected();
                // With a bound player the run also updates play states and starts queued
                // downloads. Without one, the branch further down checks files only.
                if (audioService != null) {
                    // playingThisPlaylist is true when the player holds this collection. Only then can
                    // an item be the one being played. Otherwise an empty item stands in, which
                    // matches no track.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem itemPlayer;
                    if (playingThisPlaylist)
                        itemPlayer = audioService.getCurrentItem();
                    else
                        itemPlayer = AudioItem.empty();

                    AudioItem itemPlaylist;

                    int trackCount = playlist.size();
                    // isCancelled is checked before each track, so onStop's cancel(true) ends the
                    // loop at the next item.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        itemPlaylist = playlist.getItem(i);
                        // Null entries are skipped without touching the cache.
                        if (itemPlaylist == null) {
                            continue;
                        }
                        else {
                            String uri = itemPlaylist.uri;
                            boolean isCurrent = itemPlaylist.isSameItem(itemPlayer);
                            // Only tracks with a cache record get the file and queue checks. The
                            // player-state update below runs for the current track whether or not
                            // it has a record.
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An item marked cached keeps that mark only if its file can be
                                // confirmed.
                                if (cacheItem.cached) {
                                    boolean bFileOK = false;
                                    if (audioCacheService != null) {
                                        // A null or empty file name counts as a missing file.
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(audioCacheService.getCachePath(cacheItem.fileName));
                                            if (cacheFile.exists())
                                                bFileOK = true;
                                        }
                                    }
                                    // A record marked cached loses that mark when no file backs
                                    // it, and the run reports a change.
                                    if (!bFileOK) {
                                        audioCacheService.setFlag(uri, false);
                                        bQueueChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean bFileOK = false;
                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(audioCacheService.getCachePath(cacheItem.fileName));
                                            if (cacheFile.exists())
                                                bFileOK = true;
                                        }
                                    }
                                    if (bFileOK)
                                        audioCacheService.setFlag(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    bQueueChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only when a connection is
                                // reported, and only for remote items that are not live streams,
                                // since a live stream has no end to download.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (itemPlaylist.isRemote()) {
                                        if (!itemPlaylist.type.isLiveStream()) {
                                            audioCacheService.startDownload(itemPlaylist.uri, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        bQueueChanged = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the player. Playing gives
                            // STREAMING or PLAYING depending on isStreaming, and paused gives
                            // PAUSED. Any other player state leaves the record unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    bQueueChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    bQueueChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only the file checks run. Play states stay as they are
                    // and no queued downloads start.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem itemPlaylist = playlist.getItem(i);
                        if (itemPlaylist == null) {
                            continue;
                        }
                        else {
                            String uri = itemPlaylist.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean bFileOK = false;
                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(audioCacheService.getCachePath(cacheItem.fileName));
                                            if (cacheFile.exists())
                                                bFileOK = true;
                                        }
                                    }
                                    if (!bFileOK) {
                                        audioCacheService.setFlag(uri, false);
                                        bQueueChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean bFileOK = false;
                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(audioCacheService.getCachePath(cacheItem.fileName));
                                            if (cacheFile.exists())
                                                bFileOK = true;
                                        }
                                    }
                                    if (bFileOK)
                                        audioCacheService.setFlag(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    bQueueChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    if (audioCacheService == null) {
                        // Nothing is done here, and the run returns false.
                        ;   // wait for service to bind
                    }
                }
            }

            return bQueueChanged;
        }

        /**
         * A cancelled run does nothing further, so it never triggers a refresh.
         */
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so this cast holds.
            boolean bQueueChanged = (Boolean) result;
            // Rows are rebuilt only when a run that was not cancelled changed at least one record.
            if (!isCancelled() && bQueueChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Wraps the play intent in a service PendingIntent with flags 0. PendingIntents that differ
     * only in extras count as equal, so callers pass a fresh code from RequestCodes.next to keep
     * each track's extras.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for the audio service carrying the track index, player type
     * 2, the playlist id when a list is given, and the manager's action prefix.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_MANAGER_PREFIX", Podcast40149_PlaylistManager.getActionPrefix());

        // The title extra is added only when it is non-empty, so receivers see it as absent rather
        // than blank.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.TITLE", trackTitle);
        }

        // Nests a PendingIntent for the manager's load action on the saved playlist file, with its
        // own request code so it is not merged with other pending intents.
        Intent loadIntent = Podcast40149_PlaylistManager.createLoadIntent(context, "Podcast40149_playlist.json");
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Receives fetch results, possibly from a background callback. It clears the fetch state at
     * once, then posts the field updates and dialog switch to the main thread through the handler.
     */
    private void showTrackInfo(final AudioItem item, final AudioInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler == null) {
            return;
        }

        // On the UI thread, show the dialog
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog is removed before the info dialog opens, so the two never
                // show together.
                removeDialog(3);    // removes the getting info dialog if it is showing

                String lineSeparator = System.getProperty("line.separator");
                StringBuilder builder;

                // Metadata counts as present only when info is non-null and is not the
                // AudioInfo.empty() instance. If the song title is non-empty, it goes two line
                // separators below the track title, for example "Morning Show", blank line, "Track
                // A".
                if (info != null && info != AudioInfo.empty()) {
                    String songTitle = info.getSongTitle();
                    if (songTitle.length() > 0)
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    builder = new StringBuilder();
                    // A nonzero streamStatus selects the online text. The five statistic lines are
                    // joined by the line separator, with none after the last.
                    builder.append(getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline));
                    builder.append(lineSeparator);
                    builder.append(getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners));
                    builder.append(lineSeparator);
                    builder.append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners));
                    builder.append(lineSeparator);
                    builder.append(getString(R.string.metadata_max_listeners,
                            info.maxListeners));
                    builder.append(lineSeparator);
                    builder.append(getString(R.string.metadata_bitrate,
                            info.bitrate));
                    trackInfoShoutcast = builder.toString();
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Each new dialog starts scrolled to the top, with the description taken from the
                // item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                // The fields must be set before showDialog, because onPrepareDialog reads them to
                // fill the view.
                showDialog(2);
                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /**
     * Hands a freshly loaded list to the player. When the player holds the same collection, the
     * player's current track and playback state are carried into the new list first.
     */
    private void loadPlaylistIntoPlayerIfNeeded(Playlist fileList) {
        if (audioService != null) {
            if (fileList != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.checkState();
                    // If the player's list already matches the activity's list, index recovery is
                    // skipped and only the state copy and hand-off happen.
                    if (!serviceList.matches(playlist)) {
                        // A player busy with another collection is left untouched: the method
                        // returns without calling setPlaylist.
                        if (!serviceList.isSamePlaylist(fileList)) { // we reload player list only if it's in the same collection
                            return;
                        }
                        // The player's index is trusted only if its list holds the player's
                        // current item at that index. Otherwise the item is searched in the new
                        // list, first by identity and then by uri. With no current item the index
                        // becomes -1.
                        int playerIndex = serviceList.getCurrentIndex();
                        if (playerIndex == -1 || !AudioItem.areSame(serviceList.getItem(playerIndex), audioService.getCurrentItem())) {
                            AudioItem currItem = audioService.getCurrentItem();
                            if (currItem != null) {
                                playerIndex = fileList.indexOfItem(currItem);
                                if (playerIndex == -1) {
                                    playerIndex = fileList.indexOf(currItem.uri);
                                }
                            }
                            else {
                                playerIndex = -1;
                            }
                        }
                        // Only a valid index is applied, so the new list keeps its own current
                        // index when the track was not found.
                        if (fileList.isValidIndex(playerIndex)) {
                            fileList.setCurrentIndex(playerIndex);
                        }
                    }
                    // The playback state is copied so rows built from the new list show the
                    // player's real state.
                    fileList.playbackState = audioService.getState();
                }
                audioService.setPlaylist(fileList);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * Marks the index current in this list, reads the item through the adapter and, with a service
     * present, sends a play intent. Nothing is sent if the adapter has no item at that index or no
     * service was ever connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    // getProgress returns a negative value when there is no saved position. Zero
                    // or more is sent as SEEK_TO, so a track left at 120000 resumes there.
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo >= 0) {
                        playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.SEEK_TO", seekTo);
                    }
                }
                startService(playIntent);
                titleText = null;

                // The service reference can outlive the binding after a disconnect, so the play
                // intent is also used to bind again.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

	/**
	 * Builds share text in the form "title (album, artist, date) uri" and wraps it in the
	 * listening_to string. Only the parts present are included, comma-separated. For title "Ep 1"
	 * with only a date: "Ep 1 (date) uri".
	 */
	private String getItemDescription(AudioItem item) {
		String detailedDesc = "";
		
		if (item != null) {
			boolean hasAlbum, hasArtist, hasDate;
			String name = item.title;
			String album = item.album;
			String artist = item.artist;
			String date = item.publishDate;
			// The detailed form needs a title. Without a title the text is the uri alone, or empty
			// when the uri is also missing.
			if (name != null && name.length() > 0) {
				 hasAlbum = album != null && album.length() > 0;
				 hasArtist = artist != null && artist.length() > 0;
				 hasDate = date != null && date.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					detailedDesc = name + " (";
					if (hasAlbum) {
						detailedDesc = detailedDesc + album;
						if (hasArtist) detailedDesc = detailedDesc + ", " + artist;
						if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							// Dates are parsed by DateParser and formatted as an abbreviated date
							// in the device locale.
							detailedDesc = detailedDesc + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						if (hasArtist) {
							detailedDesc = detailedDesc + artist;
							if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								detailedDesc = detailedDesc + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else {
							if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								detailedDesc = detailedDesc + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					detailedDesc = detailedDesc + ")";
				}
				else {
					// A title with no album, artist or date is used bare, followed by a space and
					// the uri.
					detailedDesc = name;
				}
				if (detailedDesc.length() > 0) detailedDesc = detailedDesc + " ";
				detailedDesc = detailedDesc + item.uri;
			}
			else {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					detailedDesc = item.uri;
				}
			}
		}
		
		// The result is always passed through the listening_to format, even when the description
		// is empty.
		return getString(R.string.listening_to, detailedDesc);	
	}

    /**
     * Guards are checked in order: storage mounted, list present, index valid, not a live stream,
     * and, for the ringtone type only, a phone-capable device. Each failure shows its own toast.
     * After that, SetRingtoneService gets the item, its folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only TYPE_RINGTONE is refused on a device without telephony.
                        // Notification and alarm sounds still proceed.
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * System.canWrite exists only from API 23. Below that, the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as capable. Only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access, so a read-only card fails this
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The request is stored before anything else, because the permission result arrives later in a
     * separate callback, which reads it from pendingRequestCode and pendingTrackIndex. Codes 1, 2
     * and 3 map to ringtone, notification and alarm, here and in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage
                showDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Negative button clicked
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Positive button clicked
                                ActivityCompat.requestPermissions(Podcast40149.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                // Returning here keeps the pending fields, because
                                // onRequestPermissionsResult reads them later.
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // With permission already held, the action runs at once and the pending request is
            // cleared.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains, then opens the system write-settings screen for this app with request code 50.
     * onActivityResult checks code 50 and continues to the storage-permission step with the saved
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Negative button clicked
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Positive button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev530702.app1075310"));
                        startActivityForResult(intent, 50);
                        // Returning keeps the pending fields for onActivityResult.
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The text is stored as well as shown, so onSaveInstanceState can keep it. The title view is
     * looked up only when not already cached.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(status);
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException,
     * which guards callers against bad codes.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id. Back or an outside
     * tap reaches only the cancel listener.
     */
    private void showDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Lower-cases the category and appends "_event", giving "podcast_event".
     */
    private static String getEventPrefix() {
        String eventCategory = "Podcast";
        return eventCategory.toLowerCase() + "_event";
    }

    /**
     * True only for a non-null uri that differs from lastBadUri. While lastBadUri is null, every
     * non-null uri passes.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Asks the manager service to rebuild the list from resource arrays and save it afterward. The
     * spinner stays until an EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void requestExpandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast40149_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast40149/podcast_playlist_2";
        expander.trigger = Playlist.PlaylistTrigger.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev530702.app1075310.Podcast40149_Episode";

        // The template list is handed to the manager before startService, so it is already in
        // place when the manager handles the intent.
        Podcast40149_PlaylistManager.setCurrent(expander.build());

        expandIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast40149_track_files);
        expandIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast40149_track_titles);
        expandIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast40149_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast40149_track_types);
        expandIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", "Podcast40149_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylistState.
        expandIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * The age limit is sent under a key named in milliseconds. Callers pass one day or 0.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Sends a LOAD request for the saved playlist file. The manager answers with
        // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an expand.
        Intent loadIntent = new Intent("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.action.LOAD", null, this, Podcast40149_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", "Podcast40149_playlist.json");
        loadIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter the first time and afterward swaps in the current list and cache, then
     * restores the scroll position and runs any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The cache service may still be null here. The cache connection supplies it to the
            // adapter later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast40149));
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
                // A null cache is not pushed over one already set.
                if (audioCacheService != null) {
                    ((PlaylistAdapter) adapter).setAudioCache(audioCacheService);
                }
            }
        }
        restoreListPosition();

        // Autoplay needs both a list and a player. Otherwise it waits for the service connection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = false; // does player hold the same file list as us?
                Playlist serviceList = audioService.getPlaylist();
                if (playlist.isSamePlaylist(serviceList))
                    samePlaylist = true;
                // A track starts only if the player is stopped, or paused on another collection,
                // so a paused track from this list is not restarted. autoPlayTrack is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = false; // does player hold the same file list as us?
                Playlist serviceList = audioService.getPlaylist();
                if (playlist.isSamePlaylist(serviceList))
                    samePlaylist = true;
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared whenever the list and player are present, whether or not a track started.
            autoPlayFirst = false;
        }
    }

    /**
     * The local starts as SEQUENTIAL, so that is the mode returned, and it becomes the shuffle
     * mode of every list built or loaded here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences. A missing value gives 0, the
     * top.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's playback state name and current index,
     * in this activity's preferences. Nothing is written while the layout manager is null.
     */
    private void saveListState() {
        int index;
        if (layoutManager != null) {
            // Get the position of the first fully visible item on the list
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example with an empty list or a row taller than the screen.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;    // default to the top, if we didn't get a visible item
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager, then sends a SAVE request for the playlist file.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.action.SAVE", null, this, Podcast40149_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", "Podcast40149_playlist.json");
        Podcast40149_PlaylistManager.setCurrent(playlist);
        startService(saveIntent);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshSpinner() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        refreshProgressPending = pending;
    }

    /**
     * Also clears any pending request, so a later menu build does not start the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast40149_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the list view, restores dialog and status state, reads the autoplay extra, and then
     * either asks the manager to load the list or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean needTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast40149_activity_title);

        // recyclerView is dereferenced right away, so the layout must already be set when
        // super.onCreate returns.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// pageIndex is filled only once, while it still holds -1.
		if (pageIndex == -1) {
			pageIndex = AppInfo.getPageIndex(this);
		}

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A fetch in progress also counts as needing track info, which changes the age passed
            // to the playlist load below.
            needTrackInfo = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the text also shows it in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra defaults to -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // A second load is not started while the manager is already loading.
        if (!Podcast40149_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40149_track_types, R.array.Podcast40149_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                if (!showingTrackInfo && !needTrackInfo) {
                    // DAY_IN_MILLIS is 86,400,000. 0 is passed instead whenever the track info
                    // dialog or fetch has to come back.
                    requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                }
                else {
                    requestPlaylistLoad(0);
                }
            }
            else {
                // A list that cannot be expanded is built at once from the four resource arrays
                // and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast40149/podcast_playlist_2";
                expander = expander.fromResources(this, R.array.Podcast40149_track_files, R.array.Podcast40149_track_titles, R.array.Podcast40149_track_descriptions, R.array.Podcast40149_track_types);
                expander.trigger = Playlist.PlaylistTrigger.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = "com.mivorio.dev530702.app1075310.Podcast40149_Episode";
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            // Only a fresh start recomputes these flags. After recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40149_track_types, R.array.Podcast40149_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A refresh still running in the manager shows the spinner again.
            if (Podcast40149_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);		
				
		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, container);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation stays -1 when no display is returned.
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        // A dark color of -1 is ignored and the previous toolbar color is kept.
        if (darkColor != -1) {
            toolbarColor = darkColor;
        }
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreListPosition has a value after
        // any return.
        saveListState();
        configChanging = false;
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress shown while info is
     * fetched. The fetch itself starts in onPrepareDialog for id 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch and removes the
                        // dialog. The next showDialog(3) then builds a new one and starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every show. For id 2 it fills the view from the trackInfo fields. For id 3 it
     * starts the fetch for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The view is refilled only while the dialog is meant to be showing.
            if (showingTrackInfo && trackInfoView != null) {
                View v;
                TextView tv;
                String text;

                v = trackInfoView.findViewById(R.id.title_text);
                tv = (TextView) v;
                if (tv != null) {
                    // A missing title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text = trackInfoTitle;
                    else
                        text = getString(R.string.track_has_no_title);
                    tv.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are hidden together with GONE when
                // empty, so the layout collapses with no gaps.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the description is laid out.
                            // Scrolling before layout would be clamped to zero height.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }

            }
        } else if (id == 3) {
            // The fetch type depends on the item. Live streams use a stream query unless the uri
            // is in lastBadUri, assets use a file descriptor, and other items use a remote query.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // If the last track bad METADATA is different from this one, show the dialog and
                    // start the async task in the background.	 Otherwise just display the track
                    // info dialog with empty metadata.
                    String uri = item.uri;
                    // A stream uri recorded in lastBadUri is not queried again, and empty info is
                    // shown at once. lastBadUri is kept across restarts.
                    if (isDifferentFromLastBad(uri)) {
                        gettingTrackItem = item;
                        TrackInfoTask.TrackInfoLoadedListener listener = new TrackInfoTask.TrackInfoLoadedListener() {
                            @Override
                            public final void onTrackInfoLoaded(AudioInfo info) {
                                // A null result is treated as not bad, and showTrackInfo then
                                // shows only the title. Status 0 or 3 is bad: the uri is
                                // remembered and empty info is shown. Any other value, for example
                                // 1, is shown as online statistics.
                                boolean bad = false;
                                if (info != null) {
                                    int s = info.streamStatus;
                                    if (s == 0) {
                                        bad = true;
                                    } else if (s != 3) {
                                        bad = false;
                                    } else {
                                        bad = true;
                                    }
                                }
                                if (bad) {
                                    lastBadUri = uri;
                                    showTrackInfo(item, AudioInfo.empty());
                                }
                                else {
                                    showTrackInfo(item, info);
                                }
                            }
                        };

                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, AudioInfo.empty());
                    }
                }
                else {
                    gettingTrackItem = item;
                    TrackInfoTask.TrackInfoLoadedListener listener = new TrackInfoTask.TrackInfoLoadedListener() {
                        @Override
                        public final void onTrackInfoLoaded(AudioInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Asset paths are prefixed with the list's folder when one is set, so folder
                    // "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null &&
                                    !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, and the catch below handles both.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                // Posting defers the dialog removal and toast until the current
                                // show call has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Podcast40149.this, getString(R.string.error_getting_info_locally, item.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed and a generic error toast
                // is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Podcast40149.this, R.string.unknown_error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;

		// Opens the per-track activity at this index. The list itself is passed through the
		// manager's static current playlist rather than the intent. CLEAR_TOP reuses an existing
		// instance in the task.
		Intent intent = new Intent(this, Podcast40149_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast40149_PlaylistManager.setCurrent(playlist);

		ActivityStarter activityStarter = new ActivityStarter(this, intent);
        AdManager.startActivityWithAd(this, activityStarter);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu cm, int index) {
        int menuOrder = 0;
        int id = index;

        if (playlist != null) {
            if (playlist.isValidIndex(id)) {
                String itemUri;
                CacheItem.CacheState state;
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    cm.setHeaderTitle(item.title);
                }
                else {
                    cm.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    boolean displayThisItem;
                    // itemIsPlaying means the player holds this collection and the index is its
                    // current track, even when paused or stopped.
                    boolean itemIsPlaying = false;
                    if (audioService != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            if (playlist.isCurrent(index))
                                itemIsPlaying = true;
                    }
                    // The remote branch covers items that are remote, not local files and not yet
                    // downloaded. Everything else takes the local branch.
                    if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                        // The download entries are hidden while queued, downloading, downloaded or
                        // playing. "Download and play" is also hidden while streaming, so a
                        // streaming track offers only "download".
                        if (showDownloadAndPlay) {
                            // Should we show the "download and play" option?
                            state = CacheItem.CacheState.NONE;
                            itemUri = item.uri;
                            if (audioCacheService != null) {
                                state = audioCacheService.getStatus(itemUri);
                            }
                            displayThisItem = true;
                            if (state == CacheItem.CacheState.QUEUED)
                                displayThisItem = false;
                            if (state == CacheItem.CacheState.DOWNLOADING)
                                displayThisItem = false;
                            if (state == CacheItem.CacheState.DOWNLOADED)
                                displayThisItem = false;
                            if (state == CacheItem.CacheState.PLAYING)
                                displayThisItem = false;
                            if (displayThisItem) {
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                    cm.add(11, id, menuOrder, R.string.audio_context_menu_download_and_play);
                                cm.add(12, id, menuOrder, R.string.audio_context_menu_download);
                            }
                        }

                        // Cancel is offered only while a download is running.
                        displayThisItem = false;
                        itemUri = item.uri;
                        if (audioCacheService != null) {
                            if (audioCacheService.getStatus(itemUri) == CacheItem.CacheState.DOWNLOADING)
                                displayThisItem = true;
                        }
                        if (displayThisItem) {
                            cm.add(13, id, menuOrder, R.string.audio_context_menu_cancel_download);
                        }

                        state = CacheItem.CacheState.NONE;
                        itemUri = item.uri;
                        if (audioCacheService != null) {
                            state = audioCacheService.getStatus(itemUri);
                        }
                        // Stream is hidden while streaming, downloading, downloaded or playing.
                        displayThisItem = true;
                        if (state == CacheItem.CacheState.STREAMING)
                            displayThisItem = false;
                        if (state == CacheItem.CacheState.DOWNLOADING)
                            displayThisItem = false;
                        if (state == CacheItem.CacheState.DOWNLOADED)
                            displayThisItem = false;
                        if (state == CacheItem.CacheState.PLAYING)
                            displayThisItem = false;

                        if (displayThisItem)
                            cm.add(14, id, menuOrder, R.string.audio_context_menu_stream);

                        // For the current remote track: pause only while playing, stop while
                        // playing or paused, and rewind when the position is past 0. A track that
                        // is not current gets rewind only when its saved progress is above 0.
                        if (itemIsPlaying && audioService.isPlaying()) {
                            cm.add(16, id, menuOrder, R.string.audio_context_menu_pause);
                        }
                        if (itemIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                            cm.add(17, id, menuOrder, R.string.audio_context_menu_stop);
                            if (audioService != null) {
                                if (audioService.getCurrentPosition() > 0) {
                                    cm.add(18, id, menuOrder, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            if (audioCacheService.getProgress(item.uri) > 0) {
                                cm.add(18, id, menuOrder, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // local item
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
                        if (itemIsPlaying) {
                            playbackState = playlist.playbackState;
                            if (playbackState != AudioService.PlaybackState.Playing)
                                cm.add(15, id, menuOrder, R.string.audio_context_menu_play);
                            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                                cm.add(16, id, menuOrder, R.string.audio_context_menu_pause);
                            if (playbackState != AudioService.PlaybackState.Stopped)
                                cm.add(17, id, menuOrder, R.string.audio_context_menu_stop);
                            if (audioService != null) {
                                if (audioService.getCurrentPosition() > 0) {
                                    cm.add(18, id, menuOrder, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            // need "play" option
                            cm.add(15, id, menuOrder, R.string.audio_context_menu_play);
                            if (audioCacheService.getProgress(item.uri) > 0) {
                                cm.add(18, id, menuOrder, R.string.audio_context_menu_rewind);
                            }
                        }
                        // Delete is offered only for tracks with a downloaded copy.
                        if (item != null) {
                            if (audioCacheService.isDownloaded(item.uri)) {
                                cm.add(19, id, menuOrder, R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }
                if (shareEnabled) {
                    cm.add(4, id, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String eventCategory;
        String eventAction = null;

        int index = item.getItemId();
        if (index != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case 1:
                    // Groups 1 to 3 take the ringtone flow. If settings can be written, it goes
                    // straight to the storage permission step. Otherwise it first goes through the
                    // write-settings screen.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    return true;
                case 4:
                    // Share
                    Intent sendIntent = null;
                    String desc = "";
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                desc = getItemDescription(audioItem);
                                // If no description results, the share text falls back to
                                // listening_to with the page title.
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppInfo.getPageTitle(this, pageIndex));
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", desc);
                            }
                            else  {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                case 6:
                    // Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored first because onPrepareDialog for id 3 reads it
                            // to start the fetch.
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only remote tracks that are not live streams can be downloaded.
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Each download gets a fresh request code, so pending play intents
                                // for different tracks keep their own extras.
                                int reqCode = RequestCodes.next();
                                PendingIntent playAfterDownloadIntent = Podcast40149.createPendingPlayIntent(this, playlist, index, audioItem.title, reqCode);
                                if (playAfterDownloadIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, playAfterDownloadIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                                        startService(downloadIntent);
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    eventCategory = getEventPrefix();
                    eventAction = getActivityTitleForAnalytics();
                    return true;
                case 12:	// download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null)
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    return true;
                case 13:	// cancel download
                    if (playlist != null) {
                        // Cancelling needs the bound cache service. Unbound, nothing happens.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;
                case 14:	// stream
                // Stream and play both go through playTrack, which resumes from saved progress.
                case 15:	// play
                    playTrack(index);
                    eventCategory = getEventPrefix();
                    eventAction = getActivityTitleForAnalytics();
                    return true;
                // Pause is sent only when the player holds this collection and the index is its
                // current track.
                case 16:	// pause
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (playingThisPlaylist) {
                                if (playlist.isCurrent(index)) {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    return true;
                // Stop is checked the same way as pause.
                case 17:	// stop
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (playingThisPlaylist) {
                                if (playlist.isCurrent(index)) {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    return true;
                case 18:	// rewind
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean alreadyZeroed = false;
                            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            // For the player's current track the player seeks to 0 and the saved
                            // progress is zeroed. For any other track only the saved progress is
                            // zeroed. Rows are rebuilt when progress was reset.
                            if (playingThisPlaylist && playlist.isCurrent(index)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemKey(index), 0);
                                }
                                alreadyZeroed = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                                alreadyZeroed = true;
                            }
                            if (alreadyZeroed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    return true;
                case 19:	// delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes directly when bound, otherwise through a DELETE intent that
                            // starts the cache service.
                            if (audioCacheService != null)
                                audioCacheService.deleteCache(audioItem.uri);
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        Playlist.RepeatMode mode = null;
        Playlist.ShuffleMode shuffleMode = null;
        String eventCategory = null;
        String eventAction = null;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.repeat_mode_off:
                mode = Playlist.RepeatMode.OFF;
                break;
            case R.id.repeat_mode_all:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                break;
            case R.id.repeat_mode_single:
                mode = Playlist.RepeatMode.ONE_TRACK;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Opens the per-track activity at the list's current index only when the player holds
            // this collection and the index is not -1. Otherwise a toast says there is no current
            // track.
            case R.id.goto_current_track: {
                int trackIndex;
                boolean result = false;
                if (playlist != null) {
                    if (audioService != null) {
                        result = playlist.isSamePlaylist(audioService.getPlaylist());
                        trackIndex = playlist.getCurrentIndex();
                        if (result && trackIndex != -1) {
                            intent = new Intent(this, Podcast40149_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", trackIndex);
                            Podcast40149_PlaylistManager.setCurrent(playlist);
                        }
                    }
                }
                if (intent == null)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so updateAdapter
                // restores it afterward.
                saveListState();
                requestExpandPlaylist();
                eventCategory = getEventPrefix();
                eventAction = getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                Intent sendIntent;
                String desc;
                desc = "";
                // Share text comes from the player when it is prepared: its track title, unless it
                // equals the no_track placeholder, plus the uri. Otherwise it comes from the
                // list's current item. The page title is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currItem = audioService.getCurrentItem();
                    if (currItem != null) {
                        if (desc.length() > 0) desc = desc + " ";
                        desc = desc + currItem.uri;
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        desc = getItemDescription(playlist.getCurrentItem());
                    }
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppInfo.getPageTitle(this, pageIndex));
                }
                sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", desc);
                startActivity(sendIntent);
                break;
            }
            default:
                handled = false;
        }

        if (mode != null) {
            if (playlist != null) {
                setRepeatMode(mode, null);
            }
            else {
                handled = false;
            }
        }

        if (intent != null) {
            startActivity(intent);
            handled = true;
        }

        if (handled)
            return handled;

        return super.onOptionsItemSelected(item) || handled;
    }

    @Override
    public void onDestroy() {
		// Interrupts any info fetch. The audio service was already unbound in onStop, and only the
		// reference is dropped here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
            trackInfoTask = null;
		}
		gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AudioItem item = gettingTrackItem;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status triggers another expand, SAVED triggers
        // a load allowed to be up to one day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast40149_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The player is bound with a START action and player type 2.
            Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast40149_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so every start registers exactly once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev530702.app1075310.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change, before delegating
        // to the superclass.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No second save is queued while the manager is already saving.
            if (!Podcast40149_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }	
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but never connected is also undone, so a later onStart can
        // bind again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter) adapter).setAudioCache(null);
        }
        // The cache is saved with whatever reference exists, which is null if the cache service
        // never connected.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheBindPending) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleText = null;
        // Dropping these views makes the next use look them up again.
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Code 50 comes from the write-settings screen. If writing is now allowed, the flow
        // continues to the storage permission step with the saved request. Otherwise the request
        // is dropped.
        if (requestCode == 50) { // result from attempt to allow setting ringtone
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // ringtone permission granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // notification sound permission granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // alarm sound permission granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:    // other permission requests go above
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only when both the player and a list exist and the player holds the same collection.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean currTrackAvail = false;
            if (playlist != null) {
                if (audioService != null) {
                    currTrackAvail = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (currTrackAvail && trackIndex != -1)
                        currTrackAvail = true;
                    else
                        currTrackAvail = false;
                }
            }
            currentTrackItem.setVisible(currTrackAvail);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
		if (v == null) return;
        int v_id = v.getId();

        if (v_id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                String action = getEventPrefix();
                String label = getActivityTitleForAnalytics();
            }
        }
        else if (v_id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (v_id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (v_id == R.id.prev) {
            // With the player on this collection, previous and next are sent to the player.
            // Otherwise only the list's current index moves and the rows refresh, with no playback
            // started.
            if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (v_id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (v_id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                String text = getString(R.string.audio_shuffle_is_on);
			}
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                String text = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (v_id == R.id.indicator_repeat) {
            // The current mode comes from the list, else from the player, else OFF. It cycles OFF
            // to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the player and the list, then stores its name under REPEAT_MODE in a
     * named preferences file. The toast appears only when text is given, so options-menu changes
     * pass null and show none.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev530702.app1075310.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            // The existing toast is reused. Only when the field is null is a new toast created and
            // assigned, because of short-circuit evaluation.
            if (toast != null || (toast = Toast.makeText(Podcast40149.this, "", Toast.LENGTH_SHORT)) != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded list replaces the current one, a failed
     * load triggers an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            Bundle extras;
            PlaylistStatus eventStatus;
            Playlist.RepeatMode requestedMode;
            Playlist.ShuffleMode requestedShuffleMode;

            action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // applyToService is computed before playlist is replaced, so the comparison is made
                // against the list the activity had before the load.
                boolean applyToService = false; // does player hold the same file list as us?
				// Computed before the list is replaced, so the comparison uses the old list. A
				// player with no list also counts.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					applyToService = true;
				}
                // Every loaded list gets repeat OFF and the shuffle mode from getShuffleMode.
                requestedMode = Playlist.RepeatMode.OFF;
                requestedShuffleMode = getShuffleMode();
                Playlist fileList = Podcast40149_PlaylistManager.getLoadedPlaylist();
                if (fileList != null) {
                    playlist = fileList;
                    playlist.repeatMode = requestedMode;
                    playlist.shuffleMode = requestedShuffleMode;
                    // Order matters: the player is given the list with its index carried over, the
                    // adapter is updated, the list is saved, and the player receives it again when
                    // the earlier check passed.
                    loadPlaylistIntoPlayerIfNeeded(playlist);
                    updateAdapter();
                    savePlaylistState();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestExpandPlaylist();
            }
            else if ("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyToService = false; // does player hold the same file list as us?
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    applyToService = true;
                }
                requestedMode = Playlist.RepeatMode.OFF;
                requestedShuffleMode = getShuffleMode();
                // Same steps as a load, except no save, since the expand request already asked the
                // manager to save. The spinner is hidden even when no list arrives.
                Playlist fileList = Podcast40149_PlaylistManager.getLoadedPlaylist();
                if (fileList != null) {
                    playlist = fileList;
                    playlist.repeatMode = requestedMode;
                    playlist.shuffleMode = requestedShuffleMode;
                    loadPlaylistIntoPlayerIfNeeded(playlist);
                    updateAdapter();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev530702.app1075310.Podcast40149.PlaylistManager.broadcast.ERROR".equals(action)) {
                extras = intent.getExtras();
                if (extras != null) {
                    String status = extras.getString("com.mivorio.dev530702.app1075310.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a status name the enum does
                        // not define.
                        eventStatus = PlaylistStatus.valueOf(status);
                        switch (eventStatus) {
                            case ERROR_EXPANDING:
                                hideRefreshSpinner();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev530702.app1075310.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache broadcasts. A status change rebuilds rows, a deletion toasts if the track is
     * in this list, a cache file load reruns the sync, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                extras = intent.getExtras();
                if (extras != null) {
                    String fromUri = extras.getString("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOf(fromUri);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DELETED".equals(action)) {
                extras = intent.getExtras();
                if (extras != null) {
                    String fromUri = extras.getString("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (playlist != null) {
                            int index = playlist.indexOf(fromUri);
                            // The toast is shown only when the deleted uri belongs to this list.
                            if (index != -1) {
                                Toast.makeText(Podcast40149.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.LOADED".equals(action)) {
                extras = intent.getExtras();
                if (extras != null) {
                    String filename = extras.getString("com.mivorio.dev530702.app1075310.extra.FILENAME");
                    // Only the shared cache file or this activity's file triggers a new sync and
                    // row refresh.
                    if (filename != null &&
                            (filename.equals("audio_cache.dat") || filename.equals("Podcast40149_cache.dat"))) {
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.execute();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                extras = intent.getExtras();
                if (extras != null) {
                    String fromUri = extras.getString("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOf(fromUri);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR".equals(action)) {
                extras = intent.getExtras();
                if (extras != null) {
                    String errorMsg = extras.getString("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
                    // A missing or empty error message shows nothing.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Toast.makeText(Podcast40149.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the player holds this collection, so events about
     * other lists never touch these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);

                // Any state change rebuilds the rows so their play icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time label follow the broadcast position, which defaults to 0
                // when missing. The time label is looked up lazily, as in progressUpdater.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeText == null) {
                        currentTimeText = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeText != null) {
                        currentTimeText.setText(TimeFormatter.formatTime(seekPos));
                    }
                }
            }
            else if ("com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev530702.app1075310.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
                // Player errors are shown in the title view and kept for state saving.
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }
}
