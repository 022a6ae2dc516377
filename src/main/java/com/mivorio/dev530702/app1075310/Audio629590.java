/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, controls a bound AudioService
 * by sending it start-service intents, and keeps the seek bar, time labels, title and play/pause
 * buttons in step with the local broadcasts that service sends. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio629590_PlaylistManager, whose results arrive through PlaylistManagerReceiver and replace
 * the playlist field. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so live UI updates happen only between those two calls. Setting a
 * track as ringtone, notification or alarm passes through a write-settings check and then a
 * storage permission request, with pendingType and pendingIndex carrying the choice across those
 * asynchronous steps. Track info is fetched by a background task behind a progress dialog and then
 * shown in a second dialog.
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
import android.graphics.PorterDuff;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio629590 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.PlaylistAdapterSource,
        PlaylistAdapter.CacheAdapterSource {

    /**
     * Shared by every instance and used only by isParentReachable, which asks it about the
     * "material" key.
     */
    private static MivorioActivity.NavigationHelper parentResolver = new MivorioActivity.NavigationHelper();
    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }
    private static boolean autoAdvance = true;
    private Playlist playlist;
    /**
     * Codes 1 to 3 serve both as the runtime-permission request code and as the pendingType value.
     * requestStorageThenSetSound and onRequestPermissionsResult translate them into
     * RingtoneManager types, because the two sets of numbers do not line up.
     */
    private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_SET_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog. The loading dialog starts the info
     * fetch, and the info dialog shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Context-menu group ids. The group picks the action in onContextItemSelected, and the item id
     * carries the playlist index of the row.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int ITEM_INFO_GROUP = 6;
    private static final int DOWNLOAD_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_STREAM_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    /**
     * Keys in the PLAYLIST_OWNER preferences file. The values are enum names that are read back
     * with valueOf.
     */
    private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_SETTING = "PLAYLIST_MODE";
    /**
     * Stays -1 until onCreate reads it from AppInfo. It is used to fetch the page title for share
     * text when a track yields no description.
     */
    int pageIndex = -1;
    private int toolbarColor;
    /**
     * Both hold -1 when no sound request is pending. They are set before a permission or settings
     * prompt and cleared on every outcome, so a late result cannot replay an old request.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private AudioService audioService;
    /**
     * Set to true when the framework asks for a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, updateListAndPlayback and onServiceConnected start track 0 once the service is
     * bound and not already playing this list.
     */
    private boolean refreshPending;
    /**
     * Decides whether the options menu keeps its refresh item. It is true for expandable playlists
     * and is kept across recreation.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * A single Toast is reused, so quick mode toggles replace the visible text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * serviceBinding marks a bind that is in flight. onStart binds only when both flags are false,
     * and onStop unbinds when either is true, so one connection is never bound twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The content view of the track-info dialog. It is inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible. onPrepareDialog fills the views only when
     * it is set, and it is saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    private String statusText;
    /**
     * The texts the info dialog shows. They are kept in fields and in the saved bundle so a
     * recreated dialog can be refilled without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so onCreate can tell that
     * a lookup was interrupted and asks for a fresh playlist load.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last live-stream uri that returned no metadata. isDifferentFromLastBad uses it to skip a
     * repeat network lookup.
     */
    volatile String lastBadUri;
    /**
     * These flags decide which context-menu entries are added, and they are checked again when an
     * entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then starts the spinner and the flag is cleared.
     */
    private boolean progressPending;
    /**
     * True when the track arrays need expanding by the playlist manager. In that case the playlist
     * arrives by broadcast instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean timeBlinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while playback is paused. showCurrentTime stops the timer and makes the label visible again.
     */
    private BlinkTimer blinkerTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Tint colours for the controls. applyThemeColors overwrites them from the toolbar theme or
     * from the palette swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The file name the playlist manager loads, expands into and saves, and the load intent passed
     * to the service on download-and-play.
     */
    private static final String PLAYLIST_FILE = "Audio629590_playlist.json";
    /**
     * The id given to each playlist this screen builds. Playlist comparisons with the service's
     * list rely on it.
     */
    private static final String PLAYLIST_KEY = "Audio629590/playlist_1";
    /**
     * Name of the SharedPreferences file that holds the repeat and shuffle modes.
     */
    private static final String PLAYLIST_OWNER = "com.mivorio.dev530702.app1075310.AudioActivity";
    /**
     * Track to play on arrival, taken from the "AutoPlayTrack" extra. It is used at most once and
     * then reset to -1.
     */
    private int autoPlayIndex = -1;
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;
    /**
     * Created while the activity is being constructed on the main thread, so its posted runnables
     * run on the UI thread. This lets task callbacks update dialogs safely.
     */
    private final Handler handler = new Handler();
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Checks run in a fixed order: external storage is mounted, a playlist exists, the index gives
     * an item, the item is not a live stream, and a ringtone needs telephony. The first check that
     * fails shows a long toast and returns. The type must be a RingtoneManager type, since
     * getSoundTypeName throws on anything else.
     */
    private void setSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Callers may pass pendingIndex, which can be -1. An index that isValidIndex
                // rejects ends at the could-not-get-item toast instead of calling getItem.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone radio cannot take a ringtone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService along with the item, the playlist
                    // folder and the sound type. Its outcome comes back as the RINGTONE_SET or
                    // ERROR broadcast registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only when external storage is not mounted.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }
    /**
     * Accepts only the RingtoneManager ringtone, notification and alarm types. Any other value
     * throws, including the request code 3.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The service must hold this playlist before the play intent arrives, because
                    // the intent carries only a track index.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist loaded, play asks for index 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                // isPlayingThisPlaylist is false when audioService is null, so the service calls
                // in this branch have a bound service.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Redraws the rows so they reflect the moved current index.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Only SEQUENTIAL turns shuffle on. Any other mode turns it off, and the choice is
                // saved and announced with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Each tap moves the mode one step through OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF. For example, two taps starting from OFF leave ALL_TRACKS.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629590_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629590_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id it has in its own layout. If inflation
            // returns null, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            View replaced = viewStub.inflate();
            if (replaced == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields here. updatePlayPauseButtons does the same lookup if
        // they are still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once, so a value already set is kept.
        if (pageIndex == -1) {
            pageIndex = AppInfo.getPageIndex(this);
        }
        boolean needReload = false;
        // These keys must match the ones written in onSaveInstanceState. needReload is true when a
        // track-info fetch was cut short.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needReload = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title straight away, before the service connection can refresh it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the screen opens without auto-playing anything.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // If the manager is idle, an expandable playlist is requested by load and arrives by
        // broadcast, while a fixed one is built here from resources. If the manager is already
        // busy, its result will arrive through the receiver, so only the flags are set up and the
        // spinner is shown when an expansion is running.
        if (!Audio629590_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio629590_track_types,
                    R.array.Audio629590_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero max age forces a fresh load when restoring the track-info dialog or a
                // pending lookup. Otherwise a saved playlist up to a day old is accepted.
                long maxAgeMillis = (showingTrackInfo || needReload) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Builds the playlist from four parallel resource arrays, tags it with the
                // screen's id, trigger, saved modes and class name, and binds it to the list right
                // away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio629590_track_files,
                        R.array.Audio629590_track_titles,
                        R.array.Audio629590_track_descriptions,
                        R.array.Audio629590_track_types);
                resourceBuilder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is usually not bound yet at this point, so this call only sets up
                // the adapter. Auto-play waits for onServiceConnected.
                updateListAndPlayback();
            }
        } else {
            // On a fresh start the expandable state is worked out from the resources. After
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio629590_track_types,
                        R.array.Audio629590_track_files);
            }
            if (Audio629590_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }
/**
 * Builds text like "Song (Artist, Album, 1999) uri" and wraps it in the listening_to string. For
 * example, title "Song", artist "A", year "1999" and uri "u" give "Song (A, 1999) u". Without a
 * title, only the uri is used; with neither, the result is empty.
 */
private String describeItem(AudioItem item) {
    String description = "";
    if (item != null) {
        if ((item.title != null) && (item.title.length() > 0)) {
            description = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                description += " (";
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum) {
                        description += ", " + album;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasAlbum) {
                    description += album;
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            }
            if (item.hasUri()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else if ((item.uri != null) && (item.uri.length() > 0)) {
            description = item.uri;
        }
    }
    return description.length() > 0 ? getString(R.string.listening_to, description) : description;
}

/**
 * type is one of the request codes 1 to 3, not a RingtoneManager type. Without storage permission
 * the request is recorded and the system prompt is shown, after a rationale dialog when the
 * platform asks for one; the answer arrives in onRequestPermissionsResult. With permission already
 * granted, the sound is set at once.
 */
private void requestStorageThenSetSound(int type, int index) {
    pendingType = type;
    pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType becomes the request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Audio629590.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so no later result can act
                                // on it.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
        } else {
            // The request code is the type itself, which matches what pendingType was just set to.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
        }
    } else {
        // Maps request codes to RingtoneManager types. For example, code 3 becomes TYPE_ALARM,
        // which setSound and getSoundTypeName accept.
        switch (type) {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_PERMISSION:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default: break;
        }
        // Cleared after the synchronous path, just as the callbacks do after the prompt path.
        pendingType = -1;
        pendingIndex = -1;
    }
}



@Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(ITEM_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case PLAY_STREAM_GROUP:
                case PLAY_GROUP: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. Otherwise the choice does nothing.
                case PAUSE_GROUP: {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist playingList = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(playingList) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setActive(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case STOP_GROUP: {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist playingList = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(playingList) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setActive(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // For this playlist's current track, the service is rewound to 0 and the cached
                // progress is cleared. For any other track, only the cached progress is cleared,
                // and only when the cache service is bound. The list is redrawn only if something
                // changed.
                case RESET_GROUP: {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist playingList = audioService.getPlaylist();
                        boolean uiChanged = false;
                        if (playlist.isSamePlaylist(playingList) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setActive(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                    playlist.getItemKey(index),
                                    0);
                            }
                            uiChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(
                                    playlist.getItemKey(index),
                                    0);
                                uiChanged = true;
                            }
                        }
                        if (uiChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Live streams and items that are not cacheable are skipped. The bound cache
                // service is called directly when available; otherwise a DOWNLOAD intent with
                // autoplay false starts AudioCacheService.
                case DOWNLOAD_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Builds a PendingIntent that plays this index through AudioService, then asks the
                // cache to download the file and fire that intent when it finishes. Live streams
                // and items that are not cacheable are skipped.
                case DOWNLOAD_PLAY_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // With flags 0, a PendingIntent that matches an existing one by intent
                            // and request code comes back holding its old extras. The track index
                            // and playlist extras therefore depend on getting a fresh code from
                            // RequestCodes.next().
                            final int requestCode = RequestCodes.next();
                            final Context context = this;
                            final Playlist list = playlist;
                            final String title = audioItem.title;
                            final PendingIntent pendingIntent;
                            {
                                Intent playIntent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PLAY", null, context, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
                                if (list != null) {
                                    playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_ID", list.id);
                                }
                                // The service receives the playlist id, prefix and a load intent, so it
                                // can reload this playlist when the download finishes.
                                playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_MANAGER_PREFIX", Audio629590_PlaylistManager.getPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.TITLE", title);
                                }
                                Intent playlistIntent = Audio629590_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILE);
                                PendingIntent pendingPlaylistIntent = PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
                                playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                                pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            }
                            // A null PendingIntent produces an error toast instead of a download.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Removes the cached copy of the item, through the bound service or through a
                // DELETE intent when the service is not bound.
                case DELETE_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                case CANCEL_DOWNLOAD_GROUP: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // pendingItem must be set before showDialog, because onPrepareDialog for the
                // loading dialog reads it to choose and start the fetch.
                case ITEM_INFO_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // From Android 6.0, changing the system sound first needs the write-settings
                // grant. The storage permission step follows either here or after
                // onActivityResult.
                case RINGTONE_GROUP: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(REQUEST_CODE_SET_RINGTONE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;
                }
                case NOTIFICATION_SOUND_GROUP: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;
                }
                case ALARM_SOUND_GROUP: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(REQUEST_CODE_SET_ALARM_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_PERMISSION, index);
                        }
                    }
                    break;
                }
                // The share text is describeItem's result, or "listening to" plus the page title
                // when the item yields no text. It is sent as a plain-text ACTION_SEND.
                case SHARE_GROUP: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getPageTitle(this, pageIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout. Before layout the
                                // view has no content height, and the saved offset would be
                                // clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_LOADING_TRACK_INFO: {
                // Picks the fetch by kind of item. A live stream uses StreamTrackInfoTask, or gets
                // empty info at once when its uri is the last one that failed. An asset uses
                // AssetTrackInfoTask on a file descriptor. Anything else uses RemoteTrackInfoTask
                // on the uri. The results end in showTrackInfo.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final String uri = audioItem.uri;
                        final boolean doLoad = isDifferentFromLastBad(uri);
                        if (doLoad) {
                            pendingItem = audioItem;
                            final TrackInfoTask.TrackInfoLoadedListener listener = new TrackInfoTask.TrackInfoLoadedListener() {
                                @Override
                                public void onTrackInfoLoaded(AudioInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{uri});
                        } else {
                            showTrackInfo(audioItem, AudioInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        final TrackInfoTask.TrackInfoLoadedListener listener = new TrackInfoTask.TrackInfoLoadedListener() {
                            @Override
                            public void onTrackInfoLoaded(AudioInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoLoadedHandler(this, audioItem));
                            trackInfoTask = task;
                            try {
                                String path = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty folder is put in front of the uri. For example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, AudioInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio629590_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio629590_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Can be called from a task callback. The task and pending item are cleared at once, and the
     * dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioInfo audioInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    String info = "";
                    // The check compares by reference to AudioInfo.empty(), so only an info object
                    // that is not that exact instance supplies the title and stream lines.
                    if ((audioInfo != null) && (audioInfo != AudioInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        // When the metadata has a song title, it goes under the item title after a
                        // blank line. For example, "Radio" with song "Tune" gives "Radio", an
                        // empty line, then "Tune".
                        trackInfoTitle = audioInfo.getSongTitle().length() > 0
                                ? audioItem.title + newline + newline + audioInfo.getSongTitle()
                                : audioItem.title;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        info = "" +
                                getString(audioInfo.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, audioInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, audioInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, audioInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that gave no metadata is remembered, so its next lookup is skipped.
                    if (audioItem.type.isLiveStream() && info.length() == 0) {
                        lastBadUri = audioItem.uri;
                    }
                }
            });
        }
    }
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                MenuItem shuffleMenuItem = subMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF: menuItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(menuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean managed = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                managed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                managed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    managed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    managed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    managed = false;
                }
                break;
            }
            case R.id.share: {
                // While the service has a prepared track, the text is its title (unless it is the
                // no_track string) plus the current uri. Otherwise it describes the playlist's
                // current item, and the page title is the last fallback.
                String text = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getPageTitle(this, pageIndex));
                }
                Intent shareIntent = new Intent (android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity (shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default: {
                managed = false;
                break;
            }
        }
        return managed || super.onOptionsItemSelected(item);
    }
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev530702.app1075310.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev530702.app1075310.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }
    /**
     * Creates the adapter the first time and later only swaps its playlist. Once the service is
     * bound, a pending auto-play index takes priority over refreshPending. Either plays only when
     * the service is stopped, or paused on another list, so playback of this list is not
     * interrupted.
     */
    private void updateListAndPlayback() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio629590));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayIndex >= 0) {
            Playlist playingList = audioService.getPlaylist();
            boolean differentList = !playlist.isSamePlaylist(playingList);
            if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
                playTrackAt(autoPlayIndex);
            }
            // The auto-play index is used once, even when the service state meant nothing was
            // played.
            autoPlayIndex = -1;
        } else if (refreshPending) {
            Playlist playingList = audioService.getPlaylist();
            boolean differentList = !playlist.isSamePlaylist(playingList);
            if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        refreshPending = false;

    }
    /**
     * A named preferences file, kept apart from the activity-private file that restoreListPosition
     * uses.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PLAYLIST_OWNER, android.content.Context.MODE_PRIVATE);
    }
    /**
     * The saved preference comes first, then the playlist's mode, then the service's mode, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        // A missing key reads as OFF. A stored string that is not an enum constant makes valueOf
        // throw IllegalArgumentException.
        return (prefs == null) ? null : Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE_SETTING, Playlist.RepeatMode.OFF.name()));
    }
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        return (prefs == null) ? null : Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE_SETTING, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void restoreListPosition() {
        // Reads this activity's private preferences. A missing index scrolls to row 0.
        SharedPreferences pref = getPreferences(android.content.Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, which is what an empty or not-yet-laid-out list gives, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences pref = getPreferences(android.content.Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    int playlistTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", playlistTrack);
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }
    /**
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.action.SAVE", null, this, Audio629590_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio629590_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver answers
     * NOT_LOADED by expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.action.LOAD", null, this, Audio629590_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Puts an empty playlist shell carrying the id, trigger, modes and class into the manager,
     * then passes the four resource array ids so it can fill the shell, save it and broadcast
     * PLAYLIST_EXPANDED. The spinner runs until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629590_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_KEY;
        builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio629590_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629590_track_files);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629590_track_titles);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629590_track_descriptions);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629590_track_types);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }
    private void showCurrentTime() {
        if ((blinkerTask != null) && (currentTimeView != null)) {
            blinkerTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Updates the seek bar and the time label once a second. It reposts itself through the seek
     * bar only while the service is playing, and stops once the service or the seek bar reference
     * is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Below Android 6.0 there is no grant to check, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }
    /**
     * A device with no TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on devices
     * without a radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * False when the cache service is unbound or the file name is empty. Otherwise the name is
     * turned into a path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachePath(path)).exists();
    }
    /**
     * If the menu item does not exist yet, progressPending is set so onCreateOptionsMenu can start
     * the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressPending = refreshItem == null;
    }
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which. The cancel listener covers
     * the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
            android.content.DialogInterface.OnClickListener listener,
                    DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Records the request, then offers the system write-settings screen for this package.
     * onActivityResult checks the grant again when that screen returns.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev530702.app1075310"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }
    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        requestStorageThenSetSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the service, draws its state and starts the blink when it is paused on this list.
        // If the service has no tracks, it gets this playlist. If it already holds the same
        // playlist, the screen adopts the service's instance so its cursor and state are shown.
        // Auto-play or refresh runs last, and then the indicators are updated.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder)binder;
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkerTask != null) {
                    blinkerTask.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist playingList = audioService.getPlaylist();
                if ((playingList == null) || (playingList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                } else if (playlist.isSamePlaylist(playingList)) {
                    // Replacing the field with the service's instance keeps both sides on one
                    // playlist object from here on.
                    playlist = playingList;
                    audioService.playerType = 0;
                    audioService.setActive(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingList);
                    }
                }
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cursor is set before the lookup, and the item comes from the adapter, so the adapter
     * must already show this playlist. Without a bound service nothing plays. The same play intent
     * is reused to bind when no connection exists yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setActive(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes the next refresh write the new track's
                // title.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    /**
     * Finds the seek bar again each time. When the service is not playing this playlist, all
     * controls show the idle state. Otherwise the maximum is the duration, a position or duration
     * of -1 shows "0:00", and the once-a-second updater is scheduled while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.formatTime(duration));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A user drag seeks the service only while it still plays this playlist, but the time
        // label follows the thumb in every case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }
    /**
     * Shows exactly one of the two buttons. Pause is shown only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Every broadcast is ignored unless the service is bound and playing this playlist.
     * STATE_CHANGED resets, refreshes or blinks the controls according to the state and then
     * redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.STATE");
                intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. A missing or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkerTask != null) {
                            blinkerTask.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.formatTime(value));
                }
            } else if ("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a title other than no_track is blanked
                // instead of being replaced.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev530702.app1075310.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev530702.app1075310.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev530702.app1075310.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * LOADED and EXPANDED install the manager's playlist, carrying over the current modes and
     * syncing the service. LOADED also saves it back and refreshes the controls. NOT_LOADED starts
     * an expansion, and EXPANDED and ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's list with the old playlist.
                boolean playingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Read from the manager's static slot. If it is null, the broadcast changes
                // nothing on screen.
                Playlist loaded = Audio629590_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAndPlayback();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkerTask != null) {
                            blinkerTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio629590_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAndPlayback();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev530702.app1075310.Audio629590.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev530702.app1075310.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * When the service holds the same playlist under another instance, it finds the service's
     * current track in the loaded list. It keeps the old index if that index still points at the
     * service's current item, and otherwise searches by item and then by uri. A different playlist
     * id leaves the service untouched. Example: old index -1 with the current item "x.mp3" at row
     * 5 of the loaded list gives index 5.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if ((audioService != null) && (loaded != null)) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.checkState();
                if (!playingList.matches(playlist)) {
                    if (!playingList.isSamePlaylist(loaded)) {
                        return;
                    }
                    int savedIndex = playingList.getCurrentIndex();
                    if ((savedIndex == -1) || !AudioItem.areSame(playingList.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            savedIndex = loaded.indexOfItem(audioItem);
                            if (savedIndex == -1) {
                                savedIndex = loaded.indexOf(audioItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(savedIndex)) {
                        loaded.setCurrentIndex(savedIndex);
                    }
                }
                // Copies the service's playback state, so the list reflects whether it is playing
                // or paused.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 0;
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * statusText keeps the last title for the saved state and for comparisons with the no_track
     * string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    /**
     * A null uri gives false, so a live stream without a uri shows empty info without a fetch.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null) && !uri.equals(lastBadUri);
    }
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Keeps the bound cache service, points it at "audio_cache.dat" and calls mergeAndDelete
        // with this screen's own cache file name.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio629590_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * -1 takes the primary colour from the toolbar theme; any other value is used as given. The
     * secondary colour is derived from the primary one when a toolbar theme exists, and equals it
     * otherwise. The indicators use the secondary colour and all other controls the primary one.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.primaryColor = ThemeUtils.getPrimaryTextColor(context);
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(context, this.primaryColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }
    /**
     * Applies the mode to the service and the playlist, updates the icon and saves the mode name.
     * A null toast text, as from the options menu, keeps the change silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SETTING, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    /**
     * Enabling shuffle reorders this playlist. The service's list is shuffled separately only when
     * it does not hold the same tracks, which avoids shuffling a shared list twice. The mode is
     * then shown and saved.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !audioServicePlaylist.hasSameTracks(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_SETTING, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    /**
     * SEQUENTIAL resets the icon and tints it with the secondary colour. SHUFFLE keeps the icon
     * and tints it with the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the SRC_IN filter set after the switch.
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background. Pinned items
     * need an existing file. Downloaded items are re-pinned when their file exists or reset to
     * none. Queued items are downloaded when online. Stale playing or streaming states are moved to
     * stopped.
     */
    final class CacheSyncTask extends AsyncTask<Object,Void,Object> {
        /**
         * The activity whose playlist and services are read from the background thread.
         */
        Audio629590 owner;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist list = owner.playlist;
            boolean changed = false;
            if ((list != null) && (owner.cacheService != null)) {
                final boolean online = ConnectivityUtils.isConnected();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty(), so no row counts as the current track.
                    AudioItem currentTrack = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; (!isCancelled()) && (i < count); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameItem(currentTrack);
                        if (owner.cacheService.hasItem(url)) {
                            CacheItem info = owner.cacheService.getItem(url);
                            if (info.cached) {
                                if (!owner.cachedFileExists(info.fileName)) {
                                    owner.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                if (owner.cachedFileExists(info.fileName)) {
                                    owner.cacheService.setFlag(url, true);
                                } else {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = info.state;
                            if (online && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.startDownload(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // A playing or streaming state is reset to STOPPED unless the row
                                // is the current track of this playlist.
                                if (!samePlaylist || !isCurrentTrack) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. In any other state the record is
                        // left as it is.
                        if (samePlaylist && isCurrentTrack) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                state = owner.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else if (owner.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            owner.cacheService.setStatus(url, state);
                            changed = true;
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; (!isCancelled()) && (i < count); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (owner.cacheService.hasItem(url)) {
                            CacheItem info = owner.cacheService.getItem(url);
                            if (info.cached) {
                                if (owner.cachedFileExists(info.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setFlag(url, false);
                            } else {
                                if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (owner.cachedFileExists(info.fileName)) {
                                    owner.cacheService.setFlag(url, true);
                                } else {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected void onPostExecute(Object results) {
            Boolean update = (Boolean) results;
            if (!isCancelled() && update && (owner.recyclerView != null)) {
                RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
}
