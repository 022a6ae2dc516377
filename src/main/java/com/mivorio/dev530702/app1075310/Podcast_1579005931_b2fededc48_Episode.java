/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and actions that download, cancel or delete a cached copy of the episode's audio. In
 * onStart it binds a playback service and a cache service and registers three local broadcast
 * receivers; onStop unbinds both services and unregisters the receivers. trackIndex picks the
 * playlist item on screen: showTrack sets it and then refreshes every view, menu and status. Seek
 * positions go into the cache service per file URL, so a later visit restores them. Menu entries
 * are shown or hidden from the cache status of the current file URL.
 */
package com.mivorio.dev530702.app1075310;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev530702.app1075310.CacheItem.CacheState;

import java.util.Date;

/**
 * View fields start null and are looked up on first use, and onStop clears statusText and seekBar
 * so they are looked up again. Service fields are filled only by the two ServiceConnection
 * callbacks and cleared again in onStop or on disconnect.
 */
public class Podcast_1579005931_b2fededc48_Episode extends MivorioActivity {
    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are passed to menu.add in onCreateContextMenu and matched again in
     * onContextItemSelected, so each one must stay distinct from the others.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * -1 means the page has not been resolved yet; onCreate looks it up only while it is still -1,
     * and showTrack reads it to get the page title.
     */
    int pageIndex = -1;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only once onServiceConnected receives a live service. The bind-requested flag below is
     * set as soon as bindService is called, so onStart does not bind twice, and onStop unbinds
     * when either flag is true.
     */
    private boolean serviceBound;
    private boolean audioBindRequested;
    private boolean showShareItem = true;
    private AudioCacheService cacheService;
    /**
     * Same pairing as for the playback service: cacheBound comes from the callback,
     * cacheBindRequested from the bind call. onStop tests both before unbindService and then
     * clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Index into playlist of the episode on screen; -1 means none. It is saved under "Track" in
     * the instance state, and getCurrentFileUrl resolves it to the URI used to match broadcasts.
     */
    private int trackIndex = -1;
    /**
     * STREAM is only the starting value; onStart replaces it with the default play mode from the
     * preferences. The play button and the MENU_PLAY entry pass it to playTrack.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    private int toolbarColor;
    /**
     * Static, so its value is shared by every instance of this screen. It gates the download
     * entries of both the context menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private Playlist playlist;
    private MenuItem gotoTrackItem;
    private Handler handler;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private View buttonsView;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Flipped by each run of the blink task, so the current-time text alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private int tintColor;

    /**
     * The handler is created on the thread that constructs the activity, and the DELETED branch
     * posts its delayed status refresh on it. The blink task hides or shows the current-time text
     * each time the timer runs it. tintColor gets a starting value here until applyTintColor
     * replaces it.
     */
    public Podcast_1579005931_b2fededc48_Episode() {
        handler = new Handler();
        blinkTimer = new BlinkTimer(new Runnable() {
            public void run() {
                // currentTimeText is null until setCurrentTimeText has looked it up, and until
                // then a blink tick does nothing.
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        tintColor = 0xdfffffff;
    }

    /**
     * Lazy lookup. setupSeekBar always looks the bar up again, and onStop sets the field to null,
     * so this returns the bar of the current layout after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the URI of the item at trackIndex, or "" when there is no playlist or no item there.
     * Receivers compare incoming URIs with this value only after checking that those URIs are
     * non-empty, so "" never matches a broadcast.
     */
    private String getCurrentFileUrl() {
        if (playlist == null) {
            return "";
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            return item.uri;
        }

        return "";
    }

    /**
     * Returns the cache status unless it is NONE or the cache service is not bound, and returns
     * the given default in those cases. For example, during playback a file with status NONE shows
     * PLAYING, while a DOWNLOADED file keeps showing DOWNLOADED.
     */
    private CacheState getCacheStatusOr(String fileUrl, CacheState defaultStatus) {
        CacheState status = (cacheService != null) ? cacheService.getStatus(fileUrl) : CacheState.NONE;
        if (status != CacheState.NONE) {
            return status;
        }

        return defaultStatus;
    }

    /**
     * -1 means "take the color from the theme". The toolbar_theme attribute is resolved, and the
     * primary text color of that themed context is used; when the attribute resolves to 0 the
     * previous tintColor is kept. onCreate calls this with -1, and onToolbarSwatchReady calls it
     * with the swatch text color.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            tintColor = color;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the shape of the icon and replaces its colors with the tint, so play
            // and pause match the text colors set below.
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(tintColor);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(tintColor);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    /**
     * onServiceConnected takes the service out of the binder's reference. When that reference is
     * already empty it returns early and leaves serviceBound false.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            setupSeekBar();
            // The shown playlist is reconciled with the service's playlist. For the same playlist
            // the service's instance is taken over, so current index and playback state are
            // shared. A different playlist replaces the service's only while the service is not
            // preparing, playing or paused, so another playlist that is playing keeps going. An
            // empty or missing service playlist is replaced outright.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();
                // After a rebind, when the service is paused on this very item, blinking resumes,
                // so the paused look comes back without waiting for a state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the activity takes the service's playlist when the
                // player type is 2 and the playlist records this class, either by its full name or
                // by a fragment the name contains. It then shows the playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                    String name = Podcast_1579005931_b2fededc48_Episode.this.getClass().getName();
                    if (name.equals(servicePlaylist.className) || name.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes each helper that checks audioService for null act as if
            // no service is bound.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * cacheBound is set even when the binder's reference is empty; each later step checks
     * cacheService itself. The cache is pointed at the shared file "audio_cache.dat", and the
     * page's own cache file is passed to mergeAndDelete. onStart repeats these two calls when the
     * service is already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast_1579005931_b2fededc48_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // A saved seek position is restored only when the playback service is not
                        // already on this track; otherwise setupSeekBar shows the live position
                        // from the service.
                        if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Does nothing while the cache service is unbound, so the status text keeps whatever it showed
     * before.
     */
    private void refreshCacheStatus(String fileUrl) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(fileUrl));
        }
    }

    /**
     * Only positive saved offsets are applied, so 0 or a missing entry leaves the bar where it is.
     * The offset is in the same unit as the seek bar progress and as the positions the service
     * broadcasts.
     */
    private void restoreSeekProgress(String fileUrl) {
        if (cacheService != null) {
            int offset = cacheService.getProgress(fileUrl);
            if (offset > 0 && getSeekBar() != null) {
                seekBar.setProgress(offset);
                setCurrentTimeText(TimeFormatter.formatTime(offset));
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its display string.
     */
    private void showCacheStatus(CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDisplayString(this));
            }
        }
    }

    /**
     * Free text for the same status line, such as buffering, download sizes or error messages. It
     * uses the same lazy lookup as showCacheStatus.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Handles broadcasts from the cache service. Each branch except LOADED acts only when the file
     * named in the intent equals the current file URL, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILENAME");
                // LOADED carries the name of a cache file, not an episode URI. Either the shared
                // file or this page's file triggers a menu refresh, because download state may
                // just have become known.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1579005931_b2fededc48_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev530702.app1075310.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are handled alike: the
                // progress bar is hidden, the menus are refreshed and DOWNLOADED is shown.
                String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);

                    if (cacheService != null && playlist != null) {
                        // -1 means no player is on this file. In that case only the status is
                        // stored, so no bogus position is written.
                        int currentPos = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) ? audioService.getCurrentPosition() : -1;
                        if (currentPos != -1) {
                            // The player's position is stored together with the status, so
                            // restoreSeekProgress resumes at that point the next time this episode
                            // is shown.
                            cacheService.setProgressWithStatus(fromUri, currentPos, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // The deleted message stays for 4500 ms. Then the delayed task works out the
                    // status again: PLAYING or PAUSED from the service if it is playing or paused,
                    // otherwise the cache status of the current file.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The task reads the services and the current URL when it runs, not when
                        // the broadcast arrived, so a track change in between is reflected.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast_1579005931_b2fededc48_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // An error text in the extra is shown inside the error_message string; a
                    // missing or empty one falls back to the display string of the ERROR state.
                    String error = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev530702.app1075310.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra instead of FROM_URI.
                // CacheState.valueOf throws IllegalArgumentException when the STATUS extra is not
                // the name of a CacheState constant.
                String fileName = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.STATUS");
                    if (status != null) {
                        CacheState state = CacheState.valueOf(status);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Paused playback makes the current-time text blink; the timer runs the task set up in the
     * constructor.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only once currentTimeText is known. The text is then forced visible,
     * because the last tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the downloader, again only for the
     * current file URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    long progress = intent.getLongExtra("com.mivorio.dev530702.app1075310.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev530702.app1075310.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown, so only the downloaded byte
                    // count is shown and the bar is left as it is. With a known size both values
                    // pass through toProgressValue, because the ProgressBar takes int values.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        showDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
                    } else {
                        setStatusMessage(TimeFormatter.formatDownloadedSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String error = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

    }

    /**
     * Exactly one of play and pause is visible. A click on the whole buttons area goes to pause
     * while playing and to play otherwise, so the area does what the visible button does.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Brings the buttons, blinking and status in line with the service's current state. Stopped
     * resets the bar to 0:00. Preparing shows buffering only for remote items that are not
     * downloaded, since a cached file needs no buffering.
     */
    private void updateFromService() {
        if (audioService == null) {
            return;
        }

        updateControlButtons(audioService.isPlaying());
        AudioService.PlaybackState playbackState = audioService.getState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            showCacheStatus(getCacheStatusOr(getCurrentFileUrl(), CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            showCacheStatus(CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            showCacheStatus(getCacheStatusOr(getCurrentFileUrl(), CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    boolean cached = (cacheService != null && cacheService.isDownloaded(item.uri));
                    if (!cached) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Sets the bar to 0 and the time text to 0:00, without touching the progress saved in the
     * cache.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Returns without changes when there is no item at index, so trackIndex keeps its old value in
     * that case. Otherwise it sets trackIndex first, because everything below, getCurrentFileUrl
     * included, reads it.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String artist = "";
        String date = "";

        // A parsable publish date is shown as a relative span at minute resolution with
        // abbreviations; an unparsable one is shown as the raw string.
        if (item.publishDate != null && item.publishDate.length() > 0) {
            Date dt = DateParser.parse(item.publishDate);
            Date now = new Date();
            if (dt != null) {
                CharSequence dateElapsed = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                date = dateElapsed.toString();
            } else {
                date = item.publishDate;
            }
        }

        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        String trackText;
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackIndex == -1 || playlist == null) {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        } else {
            // The position shown is 1-based: index 0 in a playlist of 5 gives the x_of_y string
            // with 1 and 5.
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description is replaced by the no_description string, so the text view never
            // keeps the previous episode's text.
            descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // The download progress bar stays visible only while this file is downloading, so moving
        // to another track hides a bar that belonged to the previous one.
        refreshCacheStatus(item.uri);
        if (getDownloadStatus(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreSeekProgress(item.uri);
        // The seek bar maximum is item.duration times 1000, so a duration of 1800 gives a maximum
        // of 1800000. The total-time text is formatted from the unscaled duration.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // The menus are refreshed first and the service state last, so the live playback status
        // overrides the cached status set above.
        updateGotoTrackItem();
        updateMenuItems();
        updateFromService();

        getActivityTitleForAnalytics();
        String category = "Podcast (" + AppInfo.getPageTitle(this, pageIndex) + ")";
    }

    /**
     * False while no cache service is bound. Otherwise true for any state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; for example NONE, CANCELLED and ERROR all allow a new
     * download.
     */
    private boolean isDownloadable(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheState state = cacheService.getStatus(fileUrl);
        return (state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
    }

    private boolean isDownloading(String fileUrl) {
        return (cacheService != null && cacheService.getStatus(fileUrl) == CacheState.DOWNLOADING);
    }

    /**
     * Used for the cancel entries, which should also appear while a download is still waiting in
     * the queue.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getStatus(fileUrl);
        return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
    }

    private CacheState getDownloadStatus(String fileUrl) {
        return (cacheService != null) ? cacheService.getStatus(fileUrl) : CacheState.NONE;
    }

    /**
     * The entry that jumps to the playing track is visible when the service is bound, an episode
     * is shown, the shown playlist is the service's and the shown track is not the playlist's
     * current one. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack();
            if (wasVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares with the playlist's own current index, not with the service, so it needs no bound
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when the service is on this playlist and on this track. isPlaylistActive
     * checks only the playlist.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Null or empty names never match, even when no episode is shown and getCurrentFileUrl returns
     * "".
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()));
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * The shown playlist is handed to the service first, so TRACK_INDEX in the PLAY intent refers
     * to this playlist. Local files and assets play directly. Remote items play from the cache
     * when downloaded, otherwise they stream in STREAM mode; in any other mode a download is
     * queued instead of playing.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);

            // The start position is taken from the seek bar and also saved in the cache, so it
            // survives even if playback never reports a position.
            int progress = getSeekPosition();
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.SEEK_TO", progress);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, progress);
            }

            showCacheStatus(CacheState.PLAYING);
            startAudioIntent(intent);
        } else if (!item.type.isLiveStream() && item.isRemote()) {
            if (cacheService != null) {
                boolean downloaded = cacheService.isDownloaded(item.uri);
                if (downloaded) {
                    Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);

                    int progress = getSeekPosition();
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.SEEK_TO", progress);
                    cacheService.setProgress(item.uri, progress);

                    // STREAMING is shown only when the service already plays this file and reports
                    // streaming; otherwise PLAYING.
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    startAudioIntent(intent);
                } else {
                    if (playMode == PlayMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);

                        int progress = getSeekPosition();
                        intent.putExtra("com.mivorio.dev530702.app1075310.extra.SEEK_TO", progress);
                        cacheService.setProgress(item.uri, progress);

                        // The reverse choice: PLAYING when the service is already on a cached copy
                        // of this file, STREAMING otherwise.
                        showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
                        startAudioIntent(intent);
                    } else {
                        if (isDownloadable(item.uri)) {
                            String trackLink = item.uri;
                            if (trackLink != null && trackLink.length() > 0) {
                                boolean externalStorageAvailable = ConnectivityUtils.isExternalStorageAvailable();
                                if (externalStorageAvailable) {
                                    // The current bar position is saved before the download is
                                    // queued, so playback of the downloaded file can start there.
                                    int progress = getSeekPosition();
                                    cacheService.setProgress(item.uri, progress);

                                    // A false result from startDownload produces the
                                    // unable-to-start toast; nothing else is changed.
                                    boolean queued = cacheService.startDownload(trackLink, true);
                                    if (!queued) {
                                        Toast.makeText(Podcast_1579005931_b2fededc48_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast_1579005931_b2fededc48_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(Podcast_1579005931_b2fededc48_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * startService runs before bindService, so the service is started and not only bound. When no
     * bind exists yet the seek bar is set up later in onServiceConnected; when already bound it is
     * set up at once.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            audioBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Falls back to 0, so playback starts at the beginning when no seek bar exists.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Acts only when the service is on this playlist and this track, so pausing here never pauses
     * another episode. PAUSED is written to the cache before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null ||
                !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
            return;
        }

        if (cacheService != null) {
            cacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
        }

        Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Handles broadcasts from the playback service: state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev530702.app1075310.extra.CURRENT_ITEM");
                // A state change updates the controls only for player type 2, when the playlist's
                // current index is the shown track and the broadcast item matches the playlist's
                // current item. Any other state change resets the bar and shows the play button.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
                    // PlaybackState.valueOf throws IllegalArgumentException when the STATE extra
                    // is not a constant name, and NullPointerException when it is missing.
                    updateControlButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    CacheState status;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        status = getCacheStatusOr(getCurrentFileUrl(), CacheState.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        status = CacheState.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        status = getCacheStatusOr(getCurrentFileUrl(), CacheState.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // NONE here keeps the buffering message from being replaced by the
                        // showCacheStatus call below.
                        status = CacheState.NONE;
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                boolean cached = (cacheService != null && cacheService.isDownloaded(currentItem.uri));
                                if (!cached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    } else {
                        status = CacheState.NONE;
                    }

                    if (status != CacheState.NONE) {
                        showCacheStatus(status);
                    }

                    // Playing can change which track is current, so the go-to-track entry is
                    // checked again.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updateControlButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FILE");
                // Positions for other files are ignored. A matching position moves the bar and is
                // saved in the cache, so the episode resumes there later.
                if (isCurrentFile(fileName)) {
                    int pos = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(fileName, pos);
                    }
                }
            } else if ("com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED".equals(action)) {
                int currentIndex = intent.getIntExtra("com.mivorio.dev530702.app1075310.extra.TRACK_INDEX", -1);
                // Follows the service to the new track. A missing extra gives -1, and showTrack
                // returns without changes when getItem yields null for that index.
                if (currentIndex != trackIndex) {
                    showTrack(currentIndex);
                }
            } else if ("com.mivorio.dev530702.app1075310.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }

    }

    /**
     * The bar hides itself once progress reaches total; for example 500 of 500 hides it, and 499
     * of 500 leaves it visible.
     */
    private void showDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Always looks the bar up again, as the field may be stale after onStop. With a prepared
     * service on this track it shows the live position and duration and starts the one-second
     * updater while playing. Otherwise it shows the position saved in the cache.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && currentTrackActive) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getCurrentPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int dur = audioService.getDuration();
                setTotalTimeText(dur > 0 ? TimeFormatter.formatTime(dur) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && currentItem != null) {
                    int progress = cacheService.getProgress(currentItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache service or an item only the bar is reset; the time text
                    // keeps its old value.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call. User drags seek the service only when it is
            // on this track, but the position is always saved in the cache, so a drag before
            // playing sets the start point for playTrack.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (isTrackActive) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons show pause only when the service is playing this very track, not merely
            // some track.
            boolean playing = audioService.isPlaying() && currentTrackActive;
            updateControlButtons(playing);
        }
    }

    /**
     * Reposts itself every second while the service is playing and stops once it is not, so
     * setupSeekBar has to start it again. The bar is moved only while the service is on this
     * track.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean currentTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                if (currentTrackActive) {
                    int pos = audioService.getCurrentPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Play uses the play mode from the preferences; the STREAM entry of the context menu passes
     * STREAM itself.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single instances, so updateControlButtons can swap the listener on the buttons area without
     * creating objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Recomputes visibility of the download and cancel entries from the cache status of the
     * current file. A change sets menuChanged, so the menu is invalidated once however many
     * entries changed. Without a cache service or a playlist all three entries are hidden.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = (currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(currentFile));
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean nowVisible = downloadable && isDownloadable(currentFile);
                if (wasVisible != nowVisible) {
                    downloadItem.setVisible(nowVisible);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, this test is true only for DOWNLOADING, not for
                // QUEUED.
                boolean nowVisible = (downloadable && isDownloading(currentFile));
                if (wasVisible != nowVisible) {
                    cancelDownloadItem.setVisible(nowVisible);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean nowVisible = (downloadable && cacheService.isDownloaded(getCurrentFileUrl()));
                if (wasVisible != nowVisible) {
                    deleteItem.setVisible(nowVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Inflates the episode controls into the stub, wires play, pause and the buttons area to their
     * click listeners and registers all three for the context menu. It then resolves the page
     * index, restores the track and loads the banner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1579005931_b2fededc48_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id from its own layout, so the findViewById
            // calls below and in onToolbarSwatchReady work.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (pageIndex == -1) {
            pageIndex = AppInfo.getPageIndex(this, "com.mivorio.dev530702.app1075310.Podcast_1579005931_b2fededc48");
        }

        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // The TRACK_INDEX extra picks the episode, and the playlist is reloaded from the manager
        // right before showTrack reads it.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1579005931_b2fededc48_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyTintColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate from the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the playlist if needed and shows trackIndex, or else the intent's TRACK_INDEX. It
     * reads the play mode, binds the playback service without starting it, starts and binds the
     * cache service, registers the three receivers and finally sets up the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1579005931_b2fededc48_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent with player type 2 only binds; the service is started later by
        // startAudioIntent when playback begins.
        if (!serviceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev530702.app1075310.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can go on while this screen is hidden. BIND_IMPORTANT raises its priority
            // while bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast_1579005931_b2fededc48_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null, and onStop sets each field
        // back to null, so no receiver is registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1075310.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev530702.app1075310.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        setupSeekBar();
    }

    /**
     * The cache is saved first, while cacheService is still set. Then both services are unbound,
     * the receivers are removed, and the view fields that onStart and setupSeekBar look up again
     * are cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.saveCache(this, cacheService);
        if (serviceBound || audioBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1579005931_b2fededc48_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared helper, with
        // "material" as its argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 leaves both backgrounds unchanged. textColor goes to applyTintColor, where -1
     * means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(textColor);
    }

    /**
     * Called when the running activity gets a new intent. setIntent makes later getIntent calls
     * see it. The playlist is replaced only when the manager has one, and an index of -1 keeps the
     * current episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast_1579005931_b2fededc48_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Adds an entry only when the id is not in the menu yet, so an id added by two branches
     * appears once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * The entries follow the cache state of the current file. A remote file not yet downloaded
     * gets download, cancel, stream, pause and stop entries as its state allows; any other file
     * gets play, pause and stop. Rewind appears when the bar is past 0, delete when the file is
     * downloaded.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFileUrl())) {
                    if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                        addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentFileUrl())) {
                        addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    String url = getCurrentFileUrl();
                    boolean showStreamOption;
                    CacheState cacheState;
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    showStreamOption = (cacheService != null && ((cacheState = cacheService.getStatus(url)) != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED &&
                            cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED));
                    if (showStreamOption) {
                        addMenuItemIfAbsent(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService == null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }
                    } else {
                        // Play is offered unless this very track is playing; pause and stop
                        // require the service to be on this track.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }

                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }

                if (cacheService.isDownloaded(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * The download, cancel and delete entries call the cache service directly when it is bound and
     * otherwise send it an intent with the file URI. Cases that break out, rather than return,
     * reach the analytics call at the end before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent apart from ones made
                        // earlier for other episodes. AUTOPLAY true with the intent makes the
                        // cache service start playback once the download ends.
                        int pendingIntentId = RequestCodes.next();
                        PendingIntent playIntent = Podcast_1579005931_b2fededc48.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, pendingIntentId);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case MENU_STREAM:
                playTrack(PlayMode.STREAM);
                break;
            case MENU_PLAY:
                playTrack(playbackMode);
                break;
            case MENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_REWIND:
                // Rewind seeks the service to 0 whenever this playlist is active and clears the
                // saved progress of the playlist's current item. The bar is reset only when the
                // shown track is the one being played.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * References to the entries are kept so updateMenuItems and onPrepareOptionsMenu can change
     * their visibility later. Share is pinned to the action bar with its icon, or removed when
     * showShareItem is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Runs after each invalidation. Go-to-track shows when the shown playlist is the service's and
     * its current index is known and differs from the shown track. Cancel shows for queued or
     * downloading files, delete for remote files that are downloaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playing && currentTrack != -1 && currentTrack != trackIndex);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentFile = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = (currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(currentFile));
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(currentFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isDownloaded(currentFile));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.preferences:
                Intent showPreferences = new Intent(Podcast_1579005931_b2fededc48_Episode.this, PodcastPreferences.class);
                startActivity(showPreferences);
                break;
            // Jumps to the playlist's current track, or shows a toast when the playlist has no
            // current track or there is no playlist.
            case R.id.goto_current_track:
                int currentIndex = -1;
                String errorMessage = "";
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        errorMessage = getString(R.string.no_current_track);
                    }
                } else {
                    errorMessage = getString(R.string.error_no_playlist);
                }

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1579005931_b2fededc48_Episode.this, errorMessage, Toast.LENGTH_LONG).show();
                }
                break;
            // Same rewind steps as the context menu entry.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev530702.app1075310.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // The share text is the title with details in parentheses, then a space and the URI. A
            // title T with artist A and album B gives "T (A, B)" followed by the URI. A parsable
            // date is added as a short date; an unparsable one is left out.
            case R.id.share: {
                String shareText = "";
                String pageTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String label = currentItem.title;
                        String trackArtist = currentItem.artist;
                        String trackAlbum = currentItem.album;
                        String trackPubDate = currentItem.publishDate;

                        boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                        boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                        boolean hasDate = (trackPubDate != null && trackPubDate.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            String details = label + " (";
                            if (hasArtist) {
                                details = details + trackArtist;
                                if (hasAlbum) {
                                    details = details + ", " + trackAlbum;
                                }

                                if (hasDate) {
                                    Date dt = DateParser.parse(trackPubDate);
                                    if (dt != null) {
                                        details = details + ", " + DateUtils.formatDateTime(Podcast_1579005931_b2fededc48_Episode.this,
                                                dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + trackAlbum;
                                if (hasDate) {
                                    Date dt = DateParser.parse(trackPubDate);
                                    if (dt != null) {
                                        details = details + ", " + DateUtils.formatDateTime(Podcast_1579005931_b2fededc48_Episode.this,
                                                dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dt = DateParser.parse(trackPubDate);
                                if (dt != null) {
                                    details = details + DateUtils.formatDateTime(Podcast_1579005931_b2fededc48_Episode.this, dt.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            label = details + ")";
                        }

                        shareText = label + " " + currentItem.uri;
                    }

                    // With a playlist, the episode text replaces the page title as the argument of
                    // listening_to; without one, the page title is sent.
                    pageTitle = shareText;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
                startActivity(sendIntent);
            }
            break;
            // Same download path as the context menu's MENU_DOWNLOAD: a direct call when the cache
            // service is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
