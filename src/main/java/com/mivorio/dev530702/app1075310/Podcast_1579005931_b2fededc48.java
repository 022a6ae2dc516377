/*
 * Shows one podcast's episode list and connects it to a playback service and a download cache
 * service. The list comes from one of two sources: it is built straight from resource arrays, or
 * the PlaylistManager service loads, expands and saves it and reports back through local
 * broadcasts. onStart binds both services and registers four broadcast receivers, and onStop
 * undoes all of it. Playback, download, ringtone and share actions arrive through buttons, the
 * options menu and per-row context menus, and each becomes an intent or a direct call to a
 * service. CacheSyncTask re-checks each row's cache state against the files on disk and the
 * player's state, then redraws the list.
 */
package com.mivorio.dev530702.app1075310;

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

/**
 * The activity is its own row click, context menu and adapter-source listener, so PlaylistAdapter
 * calls back into onItemClick and onCreateItemContextMenu. Most state lives in plain fields that
 * are read and written on the main thread. The exceptions are CacheSyncTask, which reads the
 * playlist and service fields from a background thread, and lastBadUri, which is volatile.
 */
public class Podcast_1579005931_b2fededc48
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.PlaylistAdapterSource, PlaylistAdapter.CacheAdapterSource  {
    /**
     * -1 means not yet read; onCreate loads the page index once.
     */
    int pageIndex = -1;
    /**
     * Kept in a field, not only in the view, so that onSaveInstanceState can save it and onCreate
     * can show it again after a restart.
     */
    private String statusText;
    /**
     * True from the call to bindService until the cache service connects or onStop unbinds;
     * onStart checks it so that it never binds twice.
     */
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    /**
     * The four receiver fields are null while the activity is stopped; onStart creates and
     * registers each one only when its field is null, and onStop unregisters it and clears the
     * field.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds request type 1, 2 or 3 (ringtone, notification, alarm) while a permission prompt or
     * the system settings screen is open; -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Track index that goes with pendingRequestType; both are set together and reset together to
     * -1.
     */
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView, saved in onSaveInstanceState
     * and reapplied when the dialog is prepared; it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as a Parcelable, so
     * after a restart onCreate sees it and treats track info as pending.
     */
    AudioItem gettingTrackItem;
    /**
     * The running track info fetch, if any; it is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info fetch failed with code -3 or -1. It is volatile, so a
     * write on one thread is seen by readers on other threads. A live item with this uri skips the
     * remote fetch.
     */
    volatile String lastBadUri;
    /**
     * One Toast is reused for repeat-mode messages, so quick taps change its text instead of
     * stacking new toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True when the resource arrays need expanding through PlaylistManager rather than being
     * turned into a playlist directly; it decides load, save and refresh behaviour in onCreate,
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate and cleared again once the first track is started; when true, the
     * first row plays as soon as the service is ready.
     */
    private boolean autoPlayFirst;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true only after onServiceConnected; serviceBinding is true from bindService
     * until onStop, so the two flags together stop a second bind while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Set to true when the activity hands over a non-config instance (a configuration change) and
     * back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner should be showing but the menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner once it can. The flag is saved across restarts.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is open; it changes the max age passed to the
     * playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Static, so the flag is shared by every instance of this screen; it gates the download
     * entries of the context menu.
     */
    private static boolean cacheMenuEnabled = true;
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * Created when the activity is constructed, which ties it to the main looper, so the runnables
     * posted here run on the UI thread even when the call comes from a task callback.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private AudioCacheApi cacheSourceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is used once, by
     * whichever of refreshPlaylistView and onServiceConnected runs first with both playlist and
     * service ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1579005931_b2fededc48_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * One listener handles both buttons, so callers switch on the button constant. The cancel
     * listener covers Back and taps outside the dialog, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns false for a null uri. Example: with lastBadUri null, any non-null uri gives true;
     * with lastBadUri equal to uri, it gives false.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadUri);
    }

    /**
     * The TextView lookup is cached. playTrack and onStop clear titleView, so the next call
     * searches the current layout again, and the text is set only when the view exists.
     */
    private void setStatusText(String status) {
        this.statusText = status;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    /**
     * Same lazy lookup as setStatusText, but for the elapsed-time label; seekBar updates and
     * progressUpdater call it.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the cache
     * service maps the stored file name to a full path, which is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * Starts a fresh CacheSyncTask each time and keeps only the newest in the field, which is the
     * one onStop cancels.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.execute(new Void[0]);
    }

    /**
     * This is the first step for ringtone-type actions on devices where the app cannot yet write
     * system settings. It saves the request, asks the user, and on OK opens the system
     * write-settings screen with request code 50; onActivityResult picks up code 50 and resumes
     * the saved request.
     */
    private void requestWriteSettingsThenSet(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    // Anything but the positive button drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast_1579005931_b2fededc48.this.pendingRequestType = -1;
                        Podcast_1579005931_b2fededc48.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package uri opens the settings entry for this app's own package, not
                        // the general list.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev530702.app1075310"));
                        Podcast_1579005931_b2fededc48.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Podcast_1579005931_b2fededc48.this.pendingRequestType = -1;
                        Podcast_1579005931_b2fededc48.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast_1579005931_b2fededc48.this.pendingRequestType = -1;
                Podcast_1579005931_b2fededc48.this.pendingTrackIndex = -1;
            }

        });
    }

    /**
     * This is the second step for ringtone-type actions: it needs external storage write
     * permission. Without it, the method either shows a rationale first or asks at once, using the
     * request type (1, 2 or 3) as the permission request code so that onRequestPermissionsResult
     * can map the answer back. With it, the sound is set immediately.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Podcast_1579005931_b2fededc48.this.pendingRequestType = -1;
                                Podcast_1579005931_b2fededc48.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, not the parameter,
                                // because this runs later, once the user taps OK.
                                ActivityCompat.requestPermissions(Podcast_1579005931_b2fededc48.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1579005931_b2fededc48.this.pendingRequestType);
                                return;
                            default: {
                                Podcast_1579005931_b2fededc48.this.pendingRequestType = -1;
                                Podcast_1579005931_b2fededc48.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1579005931_b2fededc48.this.pendingRequestType = -1;
                        Podcast_1579005931_b2fededc48.this.pendingTrackIndex = -1;
                    }

                });
                return;
            }
            // No rationale is needed, so the system prompt is shown at once; the pending fields
            // stay set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request type 3 is alarm.
        switch (requestType) {
            // Each case maps the request type to the RingtoneManager type that setAsSound and
            // getSoundTypeName accept.
            case 1: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        // Cleared after a direct success so that a later settings or permission result cannot
        // replay this request.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Plays row n. It moves the local playlist's cursor, hands the playlist to the service, and
     * sends a play intent for index n, adding a SEEK_TO extra when the cache has a saved position.
     * Nothing is sent unless the adapter gives an item and the service is bound. The intent is
     * also used to bind when the activity is not yet connected.
     */
    private void playTrack(int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(n);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Player type 2 is set on the service each time this screen hands it a playlist or
            // sends it a command.
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", n);
            if (this.cacheService != null) {
                // A negative progress means no saved position. A value of 0 or more resumes there;
                // for example, a saved 90000 is sent as SEEK_TO 90000.
                int progress = this.cacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.SEEK_TO", progress);
                }
            }
            this.startService(intent);
            // Forces setStatusText to look up the title view again after playback changes what is
            // shown.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in a fixed order, and each failure shows a toast and stops: external storage
     * mounted, playlist present, index valid, item not a live stream, and, for ringtones only, a
     * phone radio present. Only when all pass does SetRingtoneService receive the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int n, int soundType) {
        if (Podcast_1579005931_b2fededc48.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone type is refused there.
                    if (!this.hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into its display string for the error toasts. Callers only ever
     * pass the three supported types.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                // Only the ringtone, notification and alarm types are valid.
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(resId);
    }

    /**
     * Compares with the literal that Environment.MEDIA_MOUNTED stands for, so read-only or missing
     * storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons by view id. Play, pause and stop go to the bound service.
     * Previous and next go to the service when it is playing this playlist; otherwise they only
     * move the local cursor and redraw. Repeat cycles through its three modes. A null view, or a
     * click while the service is unbound, does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                Podcast_1579005931_b2fededc48.getEventPrefix();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // With nothing playing from this list, previous and next only move the highlighted
                // row, and the adapter redraws to show the new current item.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // The current mode is taken from the playlist first, then from the service, and
            // otherwise treated as OFF. The tap moves to the next mode: OFF becomes ONE_TRACK,
            // ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS becomes OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its enum name under
     * REPEAT_MODE in a named preferences file; commit writes synchronously. A null or empty
     * toastText, as the options menu passes, changes the mode without a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev530702.app1075310.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Gives the shuffle mode that onCreate, expandPlaylist and the playlist receiver put on new
     * playlists. As written, the local variable starts as SEQUENTIAL, and that value is returned.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets up the list, restores saved dialog and menu state from the bundle, reads the auto-play
     * extra, and then gets a playlist. Three cases apply: while PlaylistManager is busy the method
     * waits for its broadcast; an expandable playlist is loaded through the manager; otherwise the
     * playlist is built here from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1579005931_b2fededc48_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The page index is read only while the field still has its -1 initial value.
        if (this.pageIndex == -1) {
            this.pageIndex = AppInfo.getPageIndex(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending also becomes true when an item fetch was in progress, even if the
            // info dialog itself was not showing.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadUri = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // Runs only when PlaylistManager is neither loading nor expanding; otherwise this instance
        // waits for that broadcast rather than starting a second request.
        if (!Podcast_1579005931_b2fededc48_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1579005931_b2fededc48_track_types, R.array.Podcast_1579005931_b2fededc48_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Asks the manager to load the saved playlist with a maximum age of 86,400,000 ms,
                // which is 24 hours. When the info dialog is showing or a fetch is pending, it
                // passes 0 instead.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast_1579005931_b2fededc48/podcast_playlist_3";
                // Builds the playlist from the four parallel resource arrays, giving it the same
                // id, trigger, modes and item class name that expandPlaylist uses.
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Podcast_1579005931_b2fededc48_track_files,
                        R.array.Podcast_1579005931_b2fededc48_track_titles,
                        R.array.Podcast_1579005931_b2fededc48_track_descriptions,
                        R.array.Podcast_1579005931_b2fededc48_track_types);
                resourceExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
                resourceExpander.shuffleMode = this.getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = "com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48_Episode";
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start with the manager busy, the expandable and refresh flags are not yet
            // known, so they are worked out again from the resource arrays.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1579005931_b2fededc48_track_types, R.array.Podcast_1579005931_b2fededc48_track_files);
            }
            // When the busy manager is expanding, the spinner is shown, and the PLAYLIST_EXPANDED
            // or ERROR broadcast stops it later.
            if (Podcast_1579005931_b2fededc48_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is kept in displayRotation once the window manager returns a
        // display.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Opens the episode screen for row n and ignores negative positions. FLAG_ACTIVITY_CLEAR_TOP
     * reuses an episode screen already on the back stack. Before the start, the playlist is placed
     * in PlaylistManager's shared current-playlist slot, and the start goes through AdManager.
     */
    @Override
    public final void onItemClick(int n) {
        if (n < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1579005931_b2fededc48_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", n);
        Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdManager.startActivityWithAd(this, new ActivityStarter(this, intent));
    }

    /**
     * Builds the long-press menu for row n. Each entry's group id names the action, and its item
     * id is the row index, which onContextItemSelected reads back. Remote items that are not yet
     * downloaded get download, stream and transport entries; other items get play, transport and
     * delete entries. Share is added for any valid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                // This branch is for remote items that have no completed download. The rest of
                // this menu depends on the bound cache service, so without it only the header and
                // share entry appear.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !this.cacheService.isDownloaded(audioItem.uri)) {
                    if (cacheMenuEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only when the item is not already queued,
                        // downloading, downloaded or playing. For example, NONE or STOPPED allows
                        // it, and DOWNLOADING hides it.
                        boolean canDownload = this.cacheService != null
                                && (state = this.cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download-and-play is left out while the item is streaming; a plain
                            // download is still offered.
                            if (this.cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.cacheService != null && this.cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.cacheService != null
                            && (state = this.cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, n, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the service holds this same playlist and the row
                    // is that playlist's current index. The pause, stop and rewind entries depend
                    // on this.
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(n);
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind needs a position above 0. For the current row the live player
                    // position is used; for other rows, the saved cache progress.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, n, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, n, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or downloaded items, the playlist's own playbackState decides the
                    // entries rather than the service's flags, so Play is hidden only while this
                    // row is playing.
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(n);
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, n, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, n, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, n, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a downloaded copy of the item.
                    if (audioItem != null && this.cacheService.isDownloaded(audioItem.uri)) {
                        contextMenu.add(19, n, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareItemEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * These are the legacy managed dialogs: the activity creates each id once and calls
     * onPrepareDialog on every showDialog. Id 2 is the track info dialog, and its inflated view is
     * kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is the progress
     * dialog, and showing it starts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast_1579005931_b2fededc48.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1579005931_b2fededc48.this.showingTrackInfo = false;
                    }

                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one whose prepare step starts a
                        // new fetch.
                        if (Podcast_1579005931_b2fededc48.this.trackInfoTask != null) {
                            Podcast_1579005931_b2fededc48.this.trackInfoTask.cancel(true);
                            Podcast_1579005931_b2fededc48.this.trackInfoTask = null;
                            Podcast_1579005931_b2fededc48.this.gettingTrackItem = null;
                            Podcast_1579005931_b2fededc48.this.removeDialog(3);
                        }
                    }

                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the menu, then edits it. Share is pinned to the toolbar, or removed when it is
     * disabled. Refresh stays only for expandable playlists, and its item is kept in
     * refreshMenuItem so the spinner can be started here if it was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A dark color of -1 counts as none, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        if (darkColor != -1) {
            this.toolbarColor = darkColor;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any track info fetch and drops the service reference; unbinding and receiver cleanup
     * have already run in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items by id. Items that return true are consumed; repeat items with no
     * playlist, the shuffle items and unknown ids fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    // Uses the same test as onPrepareOptionsMenu: the service holds this playlist
                    // and it has a current index. Otherwise a toast reports that there is no
                    // current track.
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1579005931_b2fededc48_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            case R.id.refresh: {
                // The scroll position is saved before the refresh, so restoreScrollPosition can go
                // back to it when the expanded playlist arrives.
                this.saveListState();
                this.expandPlaylist();
                Podcast_1579005931_b2fededc48.getEventPrefix();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The share text comes from the service when it is prepared: the listening_to
                // string around the current title (skipped when empty or the no_track
                // placeholder), then a space and the current item's uri. Without a prepared
                // service, the playlist's current item is formatted by buildNowPlayingText.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String currentTitle = this.audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // When both sources give nothing, the page title from AppInfo is shared instead.
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getPageTitle(this, this.pageIndex)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                return true;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Formats an item as "title (details) uri" inside the listening_to string. Details are artist,
     * album and a short date, joined with ", ". For example, artist A, no album and a date give "T
     * (A, <date>) U", and album B alone gives "T (B) U". With no title, only the uri is used; with
     * neither, an empty text goes into listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.publishDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // The publish date string is parsed by DateParser and shown with
                            // abbreviated date fields only, without a time.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position, playback state and current index are saved on every pause, so they
        // survive even if the process is then killed.
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Id 2 fills the info dialog's five sections from the trackInfo fields; each empty section has
     * its heading, rule and text set to GONE. Id 3 starts the fetch that fills those fields. The
     * method picks a remote, asset or stream task for gettingTrackItem, and removes the progress
     * dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are applied only while the info dialog is marked as showing and its view
            // exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out; the saved offset then lands on the restored description.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast_1579005931_b2fededc48.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                // Live streams fetch metadata remotely; both listener outcomes end in
                // startTrackInfo, with empty info on error.
                if (audioItem.type.isLiveStream()) {
                    // Live items whose uri matches lastBadUri skip the remote fetch and show the
                    // dialog with empty info.
                    if (this.isDifferentFromLastBad(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        TrackInfoTask.TrackInfoLoadedListener listener = new TrackInfoTask.TrackInfoLoadedListener(){

                            public final void onError(String message) {
                                Podcast_1579005931_b2fededc48.this.startTrackInfo(audioItem, AudioInfo.empty());
                            }

                            @Override
                            public final void onTrackInfoLoaded(AudioInfo audioInfo) {
                                Podcast_1579005931_b2fededc48.this.startTrackInfo(audioItem, audioInfo);
                            }

                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.startTrackInfo(audioItem, AudioInfo.empty());
                    return;
                }
                this.gettingTrackItem = audioItem;
                TrackInfoTask.TrackInfoLoadedListener listener = new TrackInfoTask.TrackInfoLoadedListener(){

                    public final void onError(String message) {
                        Podcast_1579005931_b2fededc48.this.startTrackInfo(audioItem, AudioInfo.empty());
                    }

                    @Override
                    public final void onTrackInfoLoaded(AudioInfo audioInfo) {
                        Podcast_1579005931_b2fededc48.this.startTrackInfo(audioItem, audioInfo);
                    }

                };
                // Assets are read from the APK through an AssetFileDescriptor. Any other non-live
                // item is handed to the stream task by uri.
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // The asset path joins the playlist folder and the item uri. For example,
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder leaves just "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Podcast_1579005931_b2fededc48.this.startTrackInfo(audioItem, AudioInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // The removal is posted rather than done inline, so the dialog is dismissed after the
            // current prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Podcast_1579005931_b2fededc48.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * This is the common end of every fetch. It clears the task fields at once, then posts the UI
     * swap to the main thread so task callbacks on any thread can call it. The swap dismisses the
     * progress dialog, fills the fields, resets the scroll offset and shows the info dialog.
     */
    private void startTrackInfo(final AudioItem audioItem, final AudioInfo audioInfo) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Podcast_1579005931_b2fededc48.this.removeDialog(3);
                    Podcast_1579005931_b2fededc48.this.fillTrackInfo(audioItem, audioInfo);
                    Podcast_1579005931_b2fededc48.this.trackInfoScrollY = 0;
                    Podcast_1579005931_b2fededc48.this.showingTrackInfo = true;
                    Podcast_1579005931_b2fededc48.this.showDialog(2);
                    Podcast_1579005931_b2fededc48.this.isDifferentFromLastBad(audioItem.uri);
                }

            });
        }
    }

    /**
     * AudioInfo.empty() is compared by reference and treated as no metadata. With real metadata,
     * the song title goes below the item title after a blank line, and the stream block lists
     * status, listener counts and bitrate. Artist, album and year are always blank here, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, AudioInfo audioInfo) {
        String shoutcastText;
        if (audioInfo != null && audioInfo != AudioInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = audioInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + audioInfo.getSongTitle() : audioItem.title;
            // A streamStatus of 0 shows the offline string; any other value shows online.
            shoutcastText = this.getString(audioInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, audioInfo.peakListeners) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, audioInfo.maxListeners) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, audioInfo.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is hidden unless the service holds this playlist and it has
        // a current index; supportInvalidateOptionsMenu in the service callbacks runs this again.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the action picked from the row menu. The item id carries the row index, and the group
     * id carries the action built in onCreateItemContextMenu. An item id of -1, or an unknown
     * group, goes to the base class; every handled group returns true, even when its checks stop
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int n = menuItem.getItemId();
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog then starts
        // the matching fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(n);
                if (audioItem != null) {
                    this.gettingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (!this.ringtoneEnabled) break;
                // Groups 1 to 3 need two permissions. Write-settings comes first, through the
                // system screen when it is missing, then storage access in
                // setRingtoneWithPermission. A disabled flag makes the entry a no-op.
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(1, n);
                    break;
                }
                this.requestWriteSettingsThenSet(1, n);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(2, n);
                    break;
                }
                this.requestWriteSettingsThenSet(2, n);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(3, n);
                    break;
                }
                this.requestWriteSettingsThenSet(3, n);
                break;
            }
            case 4: {
                if (!this.shareItemEnabled) break;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        String text = this.buildNowPlayingText(audioItem);
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getPageTitle(this, this.pageIndex)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each download gets a fresh request code, so its PendingIntent is not
                        // merged with another one that has equal intent data.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, this.playlist, n, audioItem.title, requestCode);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by intent, and the service starts on its own.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(intent);
                            }
                            Podcast_1579005931_b2fededc48.getEventPrefix();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        this.cacheService.startDownload(audioItem.uri, false);
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist == null || this.cacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(n);
                if (audioItem == null) break;
                this.cacheService.cancelDownload(audioItem.uri);
                break;
            }
            case 14:
            // Stream and Play both go through playTrack, which resumes from any saved cache
            // position.
            case 15: {
                this.playTrack(n);
                Podcast_1579005931_b2fededc48.getEventPrefix();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only on the row that is current in this playlist as the
                // service holds it; for any other row they do nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(n)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(n)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Rewind resets the saved position to 0. For the current row it also seeks the
                // player to 0. The list is redrawn only when something changed.
                if (this.audioService == null || this.playlist == null) break;
                boolean changed = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(n)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemKey(n), 0);
                    }
                    changed = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getItemKey(n), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(n);
                if (audioItem == null) break;
                if (this.cacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                this.cacheService.deleteCache(audioItem.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * The request code equals the pending request type (1, 2 or 3), and the track comes from
     * pendingTrackIndex. Codes outside 1 to 3 go to the base class. The pending fields are cleared
     * in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted and is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write-settings screen. If the app may now write settings,
        // the saved request goes on to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        // Below Android M no runtime write-settings grant exists, so writing is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having a radio, so the ringtone is allowed in that
        // case; only PHONE_TYPE_NONE blocks it.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only expandable playlists are refreshed here. If the manager's last result was EXPANDED, the
     * playlist is expanded again; if it was SAVED, the saved file is reloaded with the 24-hour
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Podcast_1579005931_b2fededc48_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is running; its presence in the bundle makes
        // onCreate treat track info as pending.
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the stored trackInfoScrollY is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service and starts and binds the cache service, each unless already bound
     * or binding, then registers the four local receivers. The cache service is started as well as
     * bound, so it keeps running after onStop unbinds it. BIND_IMPORTANT raises its priority while
     * this screen is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.mergeAndDelete("Podcast_1579005931_b2fededc48_cache.dat");
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, and unbinds the playback service. It then detaches the
     * cache from the adapter, saves the cache and unbinds, unregisters every receiver, and drops
     * cached views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1579005931_b2fededc48_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // It also unbinds when only binding is in progress, because bindService has already been
        // called and the connection must be released.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setAudioCache(null);
        }
        // The cache is saved before the service reference is cleared just below.
        AudioCacheService.saveCache(this, this.cacheService);
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * True only when both are present and the service holds the same playlist;
     * AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Shows the refresh progress now, or remembers to do so once the menu item exists.
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Asks PlaylistManager to load the saved JSON file if it is newer than maxAge milliseconds.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.action.LOAD", null, this, Podcast_1579005931_b2fededc48_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", "Podcast_1579005931_b2fededc48_playlist.json");
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The playlist is put in the manager's shared slot before SAVE is sent, because the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.action.SAVE", null, this, Podcast_1579005931_b2fededc48_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", "Podcast_1579005931_b2fededc48_playlist.json");
        Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Places an empty playlist, with this screen's id, trigger, modes and item class, in the
     * manager's shared slot. It then sends EXPAND with the four resource array ids and the file
     * name, and asks the manager to save afterwards. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1579005931_b2fededc48_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast_1579005931_b2fededc48/podcast_playlist_3";
        playlistExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
        playlistExpander.shuffleMode = this.getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = "com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48_Episode";
        Podcast_1579005931_b2fededc48_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1579005931_b2fededc48_track_files);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1579005931_b2fededc48_track_titles);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1579005931_b2fededc48_track_descriptions);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1579005931_b2fededc48_track_types);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", "Podcast_1579005931_b2fededc48_playlist.json");
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, in the
     * activity's private preferences. When a playlist exists it also stores the playback state
     * name and the current index, and commit writes synchronously.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Puts the current playlist on screen. The first call creates the adapter with this activity
     * as its listeners; later calls swap in the playlist and, when bound, the cache. It then
     * restores the scroll position and may start playback. A pending autoPlayTrack is used once
     * and then cleared, and autoPlayFirst plays row 0.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast_1579005931_b2fededc48));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    playlistAdapter.setAudioCache(this.cacheService);
                }
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play happens when the service is stopped, or when it is paused on a
                // different playlist; a paused service on this same list is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track when it plays the same list.
    private void mergePlaylists(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. When the service has
        // no playlist, the new one is handed over as it is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist already matches this screen's playlist, no index
                // work is needed and only the state is copied. A different playlist with another
                // id stops here and is not handed over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first by item and
                    // then by uri. For example, if the current item moved from index 4 to 6 after
                    // a refresh, the uri lookup finds 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The bound service object is taken from the ServiceBinder's serviceRef.
            Podcast_1579005931_b2fededc48.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast_1579005931_b2fededc48.this.serviceBound = true;
            if (Podcast_1579005931_b2fededc48.this.playlist != null && Podcast_1579005931_b2fededc48.this.audioService != null) {
                Playlist servicePlaylist = Podcast_1579005931_b2fededc48.this.audioService.getPlaylist();
                // If the service already holds this playlist with items, the screen adopts the
                // service's copy, so both share one object and its current index. An empty or
                // missing service playlist is replaced with this screen's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast_1579005931_b2fededc48.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast_1579005931_b2fededc48.this.playlist = servicePlaylist;
                        Podcast_1579005931_b2fededc48.this.audioService.playerType = 2;
                        Podcast_1579005931_b2fededc48.this.audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast_1579005931_b2fededc48.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast_1579005931_b2fededc48.this.audioService.setPlaylist(Podcast_1579005931_b2fededc48.this.playlist);
                    Podcast_1579005931_b2fededc48.this.audioService.playerType = 2;
                    Podcast_1579005931_b2fededc48.this.audioService.setActive(true);
                }
                Podcast_1579005931_b2fededc48.this.startCacheSync();
                // The auto-play request is carried out here when the service connects after the
                // playlist was already shown.
                if (Podcast_1579005931_b2fededc48.this.autoPlayTrack >= 0) {
                    Podcast_1579005931_b2fededc48.this.playTrack(Podcast_1579005931_b2fededc48.this.autoPlayTrack);
                    Podcast_1579005931_b2fededc48.this.autoPlayTrack = -1;
                    Podcast_1579005931_b2fededc48.this.autoPlayFirst = false;
                } else if (Podcast_1579005931_b2fededc48.this.autoPlayFirst) {
                    Podcast_1579005931_b2fededc48.this.playTrack(0);
                    Podcast_1579005931_b2fededc48.this.autoPlayFirst = false;
                }
            }
            // The options menu is rebuilt so go-to-current-track reflects the new connection.
            Podcast_1579005931_b2fededc48.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast_1579005931_b2fededc48.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast_1579005931_b2fededc48.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast_1579005931_b2fededc48.this.cacheServiceBound = true;
            // The service is pointed at the shared audio_cache.dat, and this screen's own cache
            // file is merged into it and deleted.
            Podcast_1579005931_b2fededc48.this.cacheService.setCurrentFile("audio_cache.dat");
            Podcast_1579005931_b2fededc48.this.cacheService.mergeAndDelete("Podcast_1579005931_b2fededc48_cache.dat");
            if (Podcast_1579005931_b2fededc48.this.audioService != null && Podcast_1579005931_b2fededc48.this.playlist != null && Podcast_1579005931_b2fededc48.this.playlist.isSamePlaylist(Podcast_1579005931_b2fededc48.this.audioService.getPlaylist())) {
                Podcast_1579005931_b2fededc48.this.audioService.setActive(true);
            }
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast_1579005931_b2fededc48.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setAudioCache(Podcast_1579005931_b2fededc48.this.cacheService);
            }
            Podcast_1579005931_b2fededc48.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // On an unexpected disconnect, the adapter stops reading the cache. The cacheService
            // field itself is cleared only by onStop.
            Podcast_1579005931_b2fededc48.this.cacheServiceBound = false;
            Podcast_1579005931_b2fededc48.this.cacheSourceHolder = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast_1579005931_b2fededc48.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setAudioCache(null);
            }
        }

    };
    /**
     * Each tick shows or hides the time label from blinkVisible and then flips the flag, so the
     * label alternates visible and invisible while the timer runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Podcast_1579005931_b2fededc48.this.currentTimeView != null) {
                Podcast_1579005931_b2fededc48.this.currentTimeView.setVisibility(Podcast_1579005931_b2fededc48.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast_1579005931_b2fededc48.this.blinkVisible = !Podcast_1579005931_b2fededc48.this.blinkVisible;
            }
        }

    });
    /**
     * Moves the seek bar to the player position and shows it as text; a position of -1 shows
     * "0:00". While the player is playing it posts itself again after 1000 ms on the seek bar. It
     * stops when playback stops, the seek bar is cleared or the service is gone.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Podcast_1579005931_b2fededc48.this.audioService == null) {
                return;
            }
            if (Podcast_1579005931_b2fededc48.this.seekBar != null) {
                int position = Podcast_1579005931_b2fededc48.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Podcast_1579005931_b2fededc48.this.seekBar.setProgress(position);
                    Podcast_1579005931_b2fededc48.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    Podcast_1579005931_b2fededc48.this.seekBar.setProgress(position);
                    Podcast_1579005931_b2fededc48.this.setCurrentTimeText("0:00");
                }
                if (Podcast_1579005931_b2fededc48.this.audioService.isPlaying()) {
                    Podcast_1579005931_b2fededc48.this.seekBar.postDelayed(Podcast_1579005931_b2fededc48.this.progressUpdater, 1000L);
                }
            }
        }

    };

    /**
     * Builds the PLAY intent for the playback service with the track index, player type 2, the
     * playlist id when known, the manager's action prefix and a non-empty title. It also carries a
     * PendingIntent for the manager's LOAD of this screen's playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1579005931_b2fededc48_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast_1579005931_b2fededc48_PlaylistManager.createLoadIntent(context, "Podcast_1579005931_b2fededc48_playlist.json");
        // The load PendingIntent gets its own request code, so it is not merged with the play
        // PendingIntent made from the same context.
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        // Wraps the play intent for AudioCacheService's autoplay; the caller supplies the request
        // code.
        return PendingIntent.getService(context, requestCode, Podcast_1579005931_b2fededc48.buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    private static String getEventPrefix() {
        // Produces "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev530702.app1075310.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Acts on PlaylistManager results. LOADED and EXPANDED replace the screen's playlist, reset
     * repeat and shuffle, merge it with the service, redraw and update the menu. NOT_LOADED starts
     * an expand. An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the playlist that was on screen before this broadcast.
                boolean applyToService = Podcast_1579005931_b2fededc48.this.audioService != null && (Podcast_1579005931_b2fededc48.this.audioService.getPlaylist() == null || Podcast_1579005931_b2fededc48.this.audioService.getPlaylist().isSamePlaylist(Podcast_1579005931_b2fededc48.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1579005931_b2fededc48.this.getPlaybackOrder();
                Playlist loadedPlaylist = Podcast_1579005931_b2fededc48_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1579005931_b2fededc48.this.playlist = loadedPlaylist;
                    Podcast_1579005931_b2fededc48.this.playlist.repeatMode = repeatMode;
                    Podcast_1579005931_b2fededc48.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1579005931_b2fededc48.this.mergePlaylists(Podcast_1579005931_b2fededc48.this.playlist);
                    Podcast_1579005931_b2fededc48.this.refreshPlaylistView();
                    // A freshly loaded playlist is saved again at once, which refreshes the stored
                    // file.
                    Podcast_1579005931_b2fededc48.this.savePlaylist();
                    if (applyToService) {
                        Podcast_1579005931_b2fededc48.this.audioService.setPlaylist(Podcast_1579005931_b2fededc48.this.playlist);
                        Podcast_1579005931_b2fededc48.this.audioService.playerType = 2;
                    }
                    Podcast_1579005931_b2fededc48.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1579005931_b2fededc48.this.expandPlaylist();
            } else if ("com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyToService = Podcast_1579005931_b2fededc48.this.audioService != null && (Podcast_1579005931_b2fededc48.this.audioService.getPlaylist() == null || Podcast_1579005931_b2fededc48.this.audioService.getPlaylist().isSamePlaylist(Podcast_1579005931_b2fededc48.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1579005931_b2fededc48.this.getPlaybackOrder();
                Playlist expandedPlaylist = Podcast_1579005931_b2fededc48_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Podcast_1579005931_b2fededc48.this.playlist = expandedPlaylist;
                    Podcast_1579005931_b2fededc48.this.playlist.repeatMode = repeatMode;
                    Podcast_1579005931_b2fededc48.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1579005931_b2fededc48.this.mergePlaylists(Podcast_1579005931_b2fededc48.this.playlist);
                    // No save is sent here, because expandPlaylist already asked the manager to
                    // save after expanding.
                    Podcast_1579005931_b2fededc48.this.refreshPlaylistView();
                    if (applyToService) {
                        Podcast_1579005931_b2fededc48.this.audioService.setPlaylist(Podcast_1579005931_b2fededc48.this.playlist);
                        Podcast_1579005931_b2fededc48.this.audioService.playerType = 2;
                    }
                    Podcast_1579005931_b2fededc48.this.supportInvalidateOptionsMenu();
                }
                Podcast_1579005931_b2fededc48.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is turned into the enum by name; a name that matches no
                    // PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Podcast_1579005931_b2fededc48.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service. Status changes redraw the rows. A deletion
     * shows a toast only for uris in this playlist. A LOADED broadcast for either of this screen's
     * cache files re-runs the sync and redraws. Errors with a message are shown as a toast.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1579005931_b2fededc48.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev530702.app1075310.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast_1579005931_b2fededc48.this.playlist != null) {
                    Podcast_1579005931_b2fededc48.this.playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast_1579005931_b2fededc48.this.playlist != null && Podcast_1579005931_b2fededc48.this.playlist.indexOf(uri) != -1) {
                    Toast.makeText(Podcast_1579005931_b2fededc48.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1579005931_b2fededc48_cache.dat"))) {
                    Podcast_1579005931_b2fededc48.this.startCacheSync();
                    RecyclerView.Adapter adapter = Podcast_1579005931_b2fededc48.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev530702.app1075310.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1579005931_b2fededc48.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service is playing this screen's playlist.
     * State changes redraw the rows, position changes move the seek bar and time label, and errors
     * replace the status text.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast_1579005931_b2fededc48.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.STATE");
                intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast_1579005931_b2fededc48.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast_1579005931_b2fededc48.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.SEEK_POSITION", 0);
                    Podcast_1579005931_b2fededc48.this.seekBar.setProgress(position);
                    Podcast_1579005931_b2fededc48.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev530702.app1075310.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
                if (message != null) {
                    Podcast_1579005931_b2fededc48.this.setStatusText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player's state.
    final class CacheSyncTask
    extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread over each playlist row, adjusting cache entries and reporting
         * whether anything changed. A downloaded entry whose file is gone is reset, and one whose
         * file exists is flagged as cached. With the player bound, queued downloads restart when
         * online, stale playing or streaming states become STOPPED, and the current row gets
         * STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Podcast_1579005931_b2fededc48.this.playlist;
            // The services are read once, because onStop clears the fields while this task runs.
            AudioCacheService cacheService = Podcast_1579005931_b2fededc48.this.cacheService;
            AudioService audioService = Podcast_1579005931_b2fededc48.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean online = ConnectivityUtils.isConnected();
                if (audioService != null) {
                    boolean playingThisPlaylist = Podcast_1579005931_b2fededc48.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used so that isSameItem
                    // matches no row in this list.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast_1579005931_b2fededc48.this.playlist.size();
                    changed = false;
                    // Cancellation is checked before each row, so onStop's cancel ends the loop
                    // between rows, not mid-row.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = Podcast_1579005931_b2fededc48.this.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameItem(currentItem);
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A flagged entry stays flagged only while its file is still
                                // present.
                                if (!Podcast_1579005931_b2fededc48.this.cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (Podcast_1579005931_b2fededc48.this.cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setFlag(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads restart only while online, and never for local
                            // files or live streams.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cacheService.startDownload(audioItem.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (playingThisPlaylist && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            // A row that is the one playing from this list gets a status from the
                            // player: STREAMING or PLAYING while playing, PAUSED while paused, and
                            // no change when the player is stopped.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    service = cacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                service = cacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound player, only the file-existence checks run; playing and
                    // queue states are left alone.
                    int count = Podcast_1579005931_b2fededc48.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = Podcast_1579005931_b2fededc48.this.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!cacheService.hasItem(uri)) continue;
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (Podcast_1579005931_b2fededc48.this.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            cacheService.setFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (Podcast_1579005931_b2fededc48.this.cachedFileExists(cacheItem.fileName)) {
                                cacheService.setFlag(uri, true);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (Podcast_1579005931_b2fededc48.this.playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && Podcast_1579005931_b2fededc48.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1579005931_b2fededc48.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes loaded track info back to its owner and records the failed uri for failure codes -3 and
     * -1.
     */
    static final class TrackInfoDownloadListener implements RemoteTrackInfoTask.DownloadListener {

        TrackInfoDownloadListener(Podcast_1579005931_b2fededc48 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(AudioInfo info) {
            // startTrackInfo posts the dialog swap to the main thread, so this may be called from
            // the download thread.
            owner.startTrackInfo(item, info);
        }

        @Override
        public final void onTrackError(String uri, int code) {
            // Other codes leave the last recorded uri untouched.
            if (code == -3 || code == -1) {
                owner.lastBadUri = uri;
            }
        }

        private final AudioItem item;
        final Podcast_1579005931_b2fededc48 owner;
    }

    /**
     * Shows metadata from a TrackInfoCallback: the item's own title and description, plus the
     * artist, album and year from the result, or blanks when the result is null. Unlike
     * startTrackInfo, it dismisses and shows the dialogs directly instead of posting to the
     * handler.
     */
    static final class TrackInfoLoadCallback implements TrackInfoCallback {

        TrackInfoLoadCallback(Podcast_1579005931_b2fededc48 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReceived(TrackInfo info) {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.gettingTrackItem = null;
            owner.trackInfoTitle = item.title;

            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.showingTrackInfo = true;
            // Here the dialog is reset after the fields are set, the reverse of
            // TrackInfoFallbackRunnable.
            owner.trackInfoScrollY = 0;
            owner.showDialog(2);
        }

        private final AudioItem item;
        final Podcast_1579005931_b2fededc48 owner;
    }

    /**
     * Shows the info dialog with only the item's own title and description, for when no metadata
     * could be read; it calls the dialog methods directly.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {

        TrackInfoFallbackRunnable(Podcast_1579005931_b2fededc48 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.gettingTrackItem = null;
            // Reset runs before the fields are filled; showDialog(2) then shows the new values.
            owner.trackInfoScrollY = 0;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        private final AudioItem item;
        final Podcast_1579005931_b2fededc48 owner;
    }

    /**
     * Dismisses the progress dialog and shows a failure toast. It leaves trackInfoTask and
     * gettingTrackItem unchanged.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        TrackInfoErrorRunnable(Podcast_1579005931_b2fededc48 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(
                    owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }

        final Podcast_1579005931_b2fededc48 owner;
    }

}
