/*
 * Plays one playlist at a time through a single MediaPlayer, driven by start commands and by the
 * player's prepared, completion and error callbacks. A PLAY naming a playlist the service doesn't
 * hold stores the wanted index and seek, fires the caller's load PendingIntent, and waits for
 * onPlaylistLoaded to hand the playlist to the static instance. startTrack releases the old
 * player, announces the track, picks an asset, a downloaded copy or the URI as the data source,
 * and prepares asynchronously. onPrepared starts playback, goes to the foreground and begins
 * one-second position broadcasts. Once the service is stopped, a last unbind ends it unless it is
 * kept active or waiting.
 */
package com.mivorio.dev530702.app1075310;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it (START) and send PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT; it reports state, position, track and errors as local broadcasts
 * and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The state is mirrored into playlist.playbackState and sent by name in STATE_CHANGED;
     * Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Action, extra and broadcast names are all built by appending a suffix to one of these three
     * prefixes.
     */
    private static final String ACTION = "com.mivorio.dev530702.app1075310.audio.action.";
    private static final String EXTRA = "com.mivorio.dev530702.app1075310.extra.";
    private static final String BROADCAST = "com.mivorio.dev530702.app1075310.broadcast.";

    /** The running instance, for the managers' static calls. */
    private static AudioService instance;

    /** 0 from the audio screens, 2 from the podcast screens; echoed in STATE_CHANGED. */
    public int playerType;
    /**
     * This is the index of the track last started; play(-1) resumes it while the player is
     * prepared.
     */
    public int currentTrackIndex;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * This is true only between onPrepared and releasePlayer, and it guards every call that
     * queries or seeks the player.
     */
    private boolean prepared;
    /**
     * Both flags are set in setDataSource for non-asset items and cleared by releasePlayer.
     */
    private boolean streaming;
    private boolean playingCachedFile;
    /**
     * onPrepared applies this only when it is above 0, so -1 (no seek) and 0 both start at the
     * beginning.
     */
    private int seekOnPrepared;
    /**
     * When this is null, getTrackTitle falls back to R.string.no_track.
     */
    private String nowPlayingText;
    /**
     * Set by setActive; while it is true, releaseIfIdle keeps the playlist and the service alive.
     */
    private boolean keepPlaylist;
    private boolean bound;
    /** Id of the playlist a PLAY asked for and the service did not hold; null when not waiting. */
    private String waitingPlaylistId;
    /**
     * These two are the index and seek of the waiting PLAY, replayed by adoptWaitingPlaylist.
     */
    private int waitingIndex;
    private int waitingSeek;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * The updater reposts itself every 1000 ms while the state is Playing; its first run after the
     * state leaves Playing posts nothing, which ends the loop.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition());
                intent.putExtra(EXTRA + "FILE", currentItem.uri);
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called by the managers (on their workers) with a loaded playlist: a service waiting for that
     * playlist id adopts it and plays the waiting track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Callers run on worker threads, so the hand-over is posted to the main looper, and
        // instance is read at run time because the service may have been destroyed by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.adoptWaitingPlaylist(playlist);
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        releaseIfIdle();
        return true;
    }

    @Override
    public void onDestroy() {
        // Position updates are removed before the player is released, since the updater reads
        // player.getCurrentPosition().
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // The field is cleared only if it still points at this instance, so a newer instance stays
        // reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // PREVIOUS and NEXT move the playlist cursor first; playOrStop then stops playback if
            // the cursor lands on an invalid index.
            if (playlist != null) {
                playlist.previous();
                playOrStop(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playOrStop(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so this method is not re-entered with a null intent.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // If the extra is absent, the current player type is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // This branch is taken for an id that differs from the held playlist's, or for any id when
        // no playlist is held; without an id, the held playlist plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the held playlist: its manager loads it, and onPlaylistLoaded starts the track.
            waitingPlaylistId = playlistId;
            waitingIndex = index;
            waitingSeek = seekTo;
            // The title is shown while the playlist loads, before any track exists.
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                nowPlayingText = title;
                broadcastNowPlayingText();
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    // If the load intent is cancelled, the wait is dropped and an error is
                    // broadcast. If no load intent was given, the service waits until
                    // onPlaylistLoaded delivers a matching id.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    waitingPlaylistId = null;
                    broadcastError(e.toString());
                }
            }
            return;
        }
        play(index, seekTo);
    }

    private void adoptWaitingPlaylist(Playlist loaded) {
        // A loaded playlist with another id, or with no tracks, is ignored and the wait goes on.
        if (waitingPlaylistId != null && loaded != null && waitingPlaylistId.equals(loaded.id) && loaded.size() > 0) {
            waitingPlaylistId = null;
            setPlaylist(loaded);
            play(waitingIndex, waitingSeek);
        }
    }

    /**
     * Index -1 resumes the current track (or starts the playlist's current one, else the first).
     * The track already loaded resumes where it is, or at seekTo when given.
     */
    private void play(int index, int seekTo) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            // For example, while track 3 is prepared, index -1 resumes track 3; when nothing is
            // prepared, it takes the playlist's current index.
            index = prepared ? currentTrackIndex : playlist.getCurrentIndex();
        }
        // An out-of-range index restarts at the top: index 7 in a five-track playlist plays track
        // 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // A track with the same uri is not reloaded. Here seekTo 0 does seek, unlike the check in
        // onPrepared.
        if (prepared && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            // Only a paused player is restarted; a playing one just keeps going after the seek.
            if (state == PlaybackState.Paused) {
                startPlayer();
            }
            return;
        }
        startTrack(index, seekTo);
    }

    private void playOrStop(int index) {
        if (playlist.isValidIndex(index)) {
            startTrack(index, -1);
        } else {
            stop();
        }
    }

    private void startTrack(int index, int seekTo) {
        // The old player is released first, so its callbacks cannot fire for the new track, and
        // prepared stays false until the new onPrepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = playlist.getItem(index);
        seekOnPrepared = seekTo;
        nowPlayingText = currentItem.title;
        // TRACK_CHANGED goes out before the data source is set, so screens update even when
        // loading then fails.
        Intent trackChanged = newBroadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        broadcastNowPlayingText();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
            // Preparing is entered only after setDataSource succeeds; an IOException goes to fail,
            // which stops and reports the error.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.toString());
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Assets resolve under playlist.folder when it is non-empty: folder "tracks" with uri
            // "a.mp3" opens "tracks/a.mp3". The descriptor is closed once setDataSource returns.
            AssetFileDescriptor afd = getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            // Only REMOTE items are looked up in the cache. streaming is true for a REMOTE item
            // with no downloaded copy, or for any STREAM item.
            String path = item.isCacheable() ? getDownloadedPath(item) : null;
            playingCachedFile = path != null;
            streaming = !playingCachedFile && item.isRemote();
            player.setDataSource(playingCachedFile ? path : item.uri);
        }
    }

    /** The downloaded copy of a remote item, or null when AudioCacheService has none on disk. */
    static String getDownloadedPath(AudioItem item) {
        // The map may still list a file that is gone from disk, so the file's existence is checked
        // before the path is used.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isDownloaded(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        startPlayer();
    }

    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
        // Going to the foreground on every start rebuilds the notification with the current title.
        startForeground(R.id.audio_playback_notification, buildNotification());
        // Pending callbacks are removed before posting, so resuming from pause does not run two
        // update loops.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The cursor advances with AUTOMATIC, and playback stops when the advance leaves no valid
        // index.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        playOrStop(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // The service stops before the error is broadcast, so listeners see Stopped first.
        stop();
        broadcastError(message);
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = null;
        setState(PlaybackState.Stopped);
        // Passing true also removes the playback notification.
        stopForeground(true);
        releaseIfIdle();
    }

    /**
     * Without setActive(true), with no client bound and no playlist awaited, a stopped service lets
     * its playlist go and ends.
     */
    private void releaseIfIdle() {
        // All four conditions must hold; an unbind or a stop re-checks them.
        if (state == PlaybackState.Stopped && !bound && !keepPlaylist && waitingPlaylistId == null) {
            playlist = null;
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // The flags are reset even when there was no player to release.
        prepared = false;
        streaming = false;
        playingCachedFile = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // This is null before the first track, for example when stop runs first.
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // Without a full class name, the activity is the package name plus "." plus
        // classNameFragment.
        String className = playlist.className;
        if (className == null || className.isEmpty()) {
            className = getPackageName() + "." + playlist.classNameFragment;
        }
        Intent intent = new Intent().setClassName(this, className);
        intent.putExtra("fromNotification", true);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(this, RequestCodes.next(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(playlist.title)
                .setContentText(getTrackTitle())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        notification.contentIntent = contentIntent;
        return notification;
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The playlist is swapped without touching the player; currentItem and currentTrackIndex still
     * describe the old track until the next play.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track loaded in the player (or last loaded); AudioItem.empty() before the first. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        // Stopped alone is not enough: a prepared player counts as not stopped.
        return state == PlaybackState.Stopped && !prepared;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCachedFile() {
        return playingCachedFile;
    }

    public int getDuration() {
        // This returns -1 until the player is prepared.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * A seek before preparation is dropped, not deferred.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public String getTrackTitle() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public void setActive(boolean keep) {
        keepPlaylist = keep;
    }

    /**
     * The mode lives on the playlist, so it is a no-op without one and goes away when the playlist
     * is released or replaced.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
