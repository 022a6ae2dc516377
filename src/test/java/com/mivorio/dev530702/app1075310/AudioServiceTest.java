/*
 * Robolectric tests that drive AudioService through intents the way the audio screens do, and
 * record each local broadcast it sends as a short string. setUp registers shadow media info for
 * two asset tones, starts listening, and creates and binds the service. Each test hands over a
 * playlist or a playlist-load intent and sends PLAY through send, which also advances the main
 * looper. The tests then check the recorded broadcasts, the player state and the foreground
 * notification. tearDown removes the service, the receiver and any published cache map, so no
 * state crosses tests.
 */
package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Both are prefixes: EXTRA for intent extras, BROADCAST for action names. The receiver strips
     * BROADCAST so the recorded names read like "STATE_CHANGED".
     */
    private static final String EXTRA = "com.mivorio.dev530702.app1075310.extra.";
    private static final String BROADCAST = "com.mivorio.dev530702.app1075310.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts heard, as "ACTION" or "ACTION:value" of its main extra. */
    private final List<String> heard = new ArrayList<>();
    /**
     * The controller drives the service lifecycle (create, bind, start commands, destroy); service
     * is the instance it built.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // An asset plays from a file descriptor; the host names it by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // ShadowMediaPlayer looks up media info by data source. The source built here must
        // therefore equal the one the service builds from the same asset, which the descriptor
        // transform above makes possible. Both tones last 3000 ms, which the duration assertion
        // relies on.
        addMediaInfo(assetSource("Audio629588/tone_a.wav"), 3000);
        addMediaInfo(assetSource("Audio629588/tone_b.wav"), 3000);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, BROADCAST + "TRACK_CHANGED" becomes "TRACK_CHANGED".
                String action = intent.getAction().substring(BROADCAST.length());
                String value = intent.getStringExtra(EXTRA + "STATE");
                // A track index wins over now-playing text, which wins over an error message, and
                // any of them replaces the STATE value. A state broadcast therefore records
                // "STATE_CHANGED:Playing", while a track change records "TRACK_CHANGED:1".
                if (intent.hasExtra(EXTRA + "TRACK_INDEX")) {
                    value = String.valueOf(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
                } else if (intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT")) {
                    value = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                } else if (intent.hasExtra(EXTRA + "ERROR_MESSAGE")) {
                    value = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                }
                // With no extra found, as for POSITION_CHANGED, only the bare action name is
                // recorded.
                heard.add(value != null ? action + ":" + value : action);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                filter("STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"));
        // The screens start the service with START and bind to it.
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.mivorio.dev530702.app1075310.audio.action.START")).create().bind();
        // The service is created and bound before any test sends it a command.
        service = controller.get();
    }

    /** The service, its listener and any cache map a test published go, so no later test meets them. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private static IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(BROADCAST + name);
        }
        // The filter lists DEFAULT so that broadcasts sent with that category still match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private DataSource assetSource(String path) throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private static ShadowMediaPlayer.MediaInfo addMediaInfo(DataSource source, int durationMs) {
        // The second argument is the preparation delay in ms. A 100 ms delay finishes inside the
        // 200 ms that send idles, so Playing already appears after one send.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }

    /** The Audio629588 screen's playlist: its two asset tones. */
    private static Playlist tones() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio629588/playlist_0", "Tones");
        // The notification test checks that the content intent reopens this class.
        expander.className = "com.mivorio.dev530702.app1075310.Audio629588";
        // The four arrays run in parallel: files, titles, descriptions and types. Index 1 is
        // tone_b.wav, titled "Tone B".
        return expander.addTracks(new String[] {"tone_a.wav", "tone_b.wav"}, new String[] {"Tone A", "Tone B"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    /** Hands the playlist over and sends PLAY as the audio screens do, then lets it prepare. */
    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setActive(false);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
    }

    private void send(Intent intent) {
        // The start command runs with flags 0 and startId 1. The 200 ms idle then lets the 100 ms
        // preparation finish.
        controller.withIntent(intent).startCommand(0, 1);
        idle(200);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs any task that falls due, such as
        // position updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playPlaysTheTrackWithBroadcastsAndNotification() throws Exception {
        play(tones(), 1);

        // Expected order: track index, title text, Preparing, then Playing, followed by the first
        // position update.
        assertEquals("[TRACK_CHANGED:1, NOW_PLAYING_TEXT_CHANGED:Tone B, STATE_CHANGED:Preparing, STATE_CHANGED:Playing, POSITION_CHANGED]",
                heard.toString());
        idle(2000);
        // The count covers all 2200 ms idled so far, including the update already seen in the
        // first list.
        assertEquals(3, heard.stream().filter("POSITION_CHANGED"::equals).count());
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getTrackTitle());
        assertEquals(3000, service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone B", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The saved intent is the one the notification's PendingIntent would fire when tapped.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev530702.app1075310.Audio629588", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() {
        Intent loadIntent = new Intent("com.mivorio.dev530702.app1075310.Audio629588.PlaylistManager.action.LOAD")
                .setClassName(app, "com.mivorio.dev530702.app1075310.Audio629588_PlaylistManager");
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        intent.putExtra(EXTRA + "PLAYLIST_ID", "Audio629588/playlist_0");
        intent.putExtra(EXTRA + "TITLE", "Tone B");
        // The service gets no playlist here, only this PendingIntent, which it fires to have the
        // manager load one.
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), loadIntent, 0));
        send(intent);

        // Firing the pending intent starts the manager service with the LOAD action.
        assertEquals(loadIntent.getAction(), shadowOf(app).getNextStartedService().getAction());
        // With no playlist yet, the service stays Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        Playlist loaded = tones();
        // The service plays only once the loaded playlist is handed over, at the track index from
        // the PLAY intent.
        AudioService.onPlaylistLoaded(loaded);
        idle(200);
        assertTrue(service.isPlaying());
        assertEquals(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void failingSourceBroadcastsErrorAndStops() throws Exception {
        // The first track has no packaged asset, so opening it fails.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio629588/playlist_0", "Tones");
        Playlist playlist = expander.addTracks(new String[] {"missing.wav", "tone_a.wav"}, new String[] {"Gone", "Tone A"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        play(playlist, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The error broadcast carries the exception's text, which starts with its class name.
        assertTrue(heard.get(heard.size() - 1).startsWith("ERROR:java.io.FileNotFoundException"));

        // A player error in the middle of the track.
        addMediaInfo(assetSource("Audio629588/tone_a.wav"), 3000).scheduleErrorAtOffset(500, 1, -1004);
        // Clearing first leaves only the second run's broadcasts.
        heard.clear();
        play(playlist, 1);
        // 1000 ms passes the 500 ms error offset.
        idle(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The player error becomes Stopped first, then an ERROR whose message holds both codes.
        assertEquals("[STATE_CHANGED:Stopped, ERROR:MediaPlayer error 1 (-1004)]",
                heard.subList(heard.size() - 2, heard.size()).toString());
    }
}
