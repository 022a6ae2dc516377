/*
 * Shared tests for the two asset-tone pages: each subclass passes its page class, title, track
 * texts, share texts and accessors for the page's track info task and list layout manager, and
 * JUnit runs every test here once per subclass. setUp gives the shadow media player a 3 s duration
 * for the page's two asset tones and binds a real AudioService. launch starts the page, and run
 * drives the main looper, handing AudioService its start commands and keeping all other service
 * starts in started. The other helpers read rows, menus, dialogs and share Intents while the tests
 * check playback, modes, track info, sounds, sharing and what a restarted page keeps.
 */
package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The asset-tone pages' tests, run for each page by its subclass with the page's own texts, and the
 * host's part: the page class names its asset folder.
 */
abstract class AudioPageHost<A extends Activity> {

    /**
     * Prefix of SetRingtoneService's extras; the sounds test reads RINGTONE_TYPE with it.
     */
    static final String RINGTONE_EXTRA = "com.mivorio.dev530702.app1075310.SetRingtoneService.";

    private final Class<A> pageClass;
    private final int titleRes;
    /** The page's two tracks' titles, and the first one's description. */
    private final String first;
    private final String firstDescription;
    private final String second;
    /** What Share sends: for the second row from its context menu, and for the first track from the options menu. */
    String rowShare;
    String optionsShare;
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> service;
    ActivityController<A> controller;
    A page;
    /** Services the page started other than AudioService. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Media source of tone_a.wav, the first row's track; a test attaches tag metadata to it.
     */
    DataSource toneA;

    /** The page's running track info task, and its list's layout manager. */
    private final Function<A, TrackInfoTask<?>> infoTask;
    private final Function<A, LinearLayoutManager> layoutManager;

    AudioPageHost(Class<A> pageClass, int titleRes, String first, String firstDescription, String second,
                  Function<A, TrackInfoTask<?>> infoTask, Function<A, LinearLayoutManager> layoutManager) {
        this.pageClass = pageClass;
        this.titleRes = titleRes;
        this.first = first;
        this.firstDescription = firstDescription;
        this.second = second;
        this.infoTask = infoTask;
        this.layoutManager = layoutManager;
    }

    /** Media info for the two asset tones, and AudioService bound for real. */
    @Before
    public void setUp() throws Exception {
        // Keys each descriptor-based source by its start offset, so this key matches the one made
        // when the page opens the same asset through another descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[] {"tone_a.wav", "tone_b.wav"}) {
            // Each page keeps its tones in an asset folder named after its class.
            AssetFileDescriptor afd = app.getAssets().openFd(pageClass.getSimpleName() + "/" + tone);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // 3000 ms long, with no prepare delay; the seek bar max and the 0:03 total come from
            // this.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
            afd.close();
            // Keeps the first source, tone_a.wav.
            toneA = toneA == null ? source : toneA;
        }
        service = Robolectric.buildService(AudioService.class).create();
        // Binding to AudioService hands the page this real service's binder, so page and test
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.get().onBind(null));
    }

    /** The page and the service go, as the host ends them, so no later test meets their receivers or state. */
    @After
    public void tearDown() {
        // Guard for a page that is already destroyed.
        if (page != null && !page.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        service.destroy();
    }

    /** Starts the page as the launcher does. */
    void launch(Intent launch) {
        // setup() takes the page through create, start and resume, as a launcher start would.
        controller = Robolectric.buildActivity(pageClass, launch.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        page = controller.get();
        run(Duration.ZERO);
    }

    /** Delivers the page's startService calls (AudioService gets its commands) and lets time pass. */
    void run(Duration time) {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next start request; the loop repeats until none is left, since handling
            // one can post more work.
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Every command gets start id 1.
                service.get().onStartCommand(intent, 0, 1);
            } else if (intent != null) {
                started.add(intent);
            }
        } while (intent != null);
        // Only after the queue is empty does the clock move, so playback and timers advance by
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The list view inside the page's RecyclerView. */
    ListView list() {
        // The list is the first child of R.id.recycler.
        return (ListView) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
    }

    View row(int index) {
        // getChildAt counts from the first visible row, so the first visible position is
        // subtracted from the list index.
        return list().getChildAt(index - list().getFirstVisiblePosition());
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        // Controls outside the list are looked up in the whole window.
        return text(page.getWindow().getDecorView(), id);
    }

    void click(int id) {
        page.findViewById(id).performClick();
        run(Duration.ZERO);
    }

    void menu(int id) {
        shadowOf(page).clickMenuItem(id);
        run(Duration.ZERO);
    }

    /** Long-presses a row (the framework builds its context menu) and picks the item titled titleRes (the caller then runs the looper). */
    void contextMenu(int index, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        // The row's own context-menu code fills the menu, as a long press would.
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their displayed title, so a title that appears twice would be
            // picked twice.
            if (menu.getItem(i).getTitle().toString().equals(page.getString(titleRes))) {
                page.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    void writeSettings(int mode) {
        // The WRITE_SETTINGS app-op for this app: MODE_ERRORED denies writing system settings and
        // MODE_ALLOWED allows it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    boolean checked(int parent, int id) {
        Menu menu = new MenuBuilder(page);
        // A fresh options menu, built and prepared as the framework does, so the check marks show
        // the current modes.
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        return menu.findItem(parent).getSubMenu().findItem(id).isChecked();
    }

    String sharedText() {
        // The share Intent is taken from the activities the page started.
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleAndItsTwoAssetTracks() {
        launch(new Intent());

        assertEquals(page.getString(titleRes), page.getTitle().toString());
        assertEquals(2, list().getCount());
        assertEquals(first, text(row(0), R.id.title_text));
        assertEquals(firstDescription, text(row(0), R.id.description_text));
        // A row that is not playing shows an empty status.
        assertEquals("", text(row(0), R.id.status_text));
        assertEquals(second, text(row(1), R.id.title_text));
        assertEquals(page.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingRowPlaysItAndTheControlsFollow() {
        launch(new Intent());
        row(1).performClick();
        // One second into the 3 s track.
        run(Duration.ofMillis(1000));

        assertTrue(service.get().isPlaying());
        assertEquals(second, service.get().getCurrentItem().title);
        assertEquals(page.getString(R.string.status_playing), text(row(1), R.id.status_text));
        assertEquals(second, text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // Only whole seconds are compared, since the position need not land exactly on 1000.
        assertEquals(1, seekBar.getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        int pausedAt = service.get().getCurrentPosition();
        run(Duration.ofMillis(1000));
        assertTrue(service.get().isPaused());
        // Time passed while paused, but the position did not move.
        assertEquals(pausedAt, service.get().getCurrentPosition());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(page.getString(R.string.status_paused), text(row(1), R.id.status_text));
        // Play resumes where the track was paused.
        click(R.id.play);
        assertTrue(service.get().isPlaying());
        assertTrue(service.get().getCurrentPosition() >= pausedAt);
        // Previous from the second track goes to the first, and Next goes back.
        click(R.id.prev);
        assertEquals(first, service.get().getCurrentItem().title);
        click(R.id.next);
        assertEquals(second, service.get().getCurrentItem().title);

        // Behaves like a user drag (fromUser true) to 2000 ms, which seeks the service there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run(Duration.ZERO);
        assertEquals(2000, service.get().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModesWithToastsAndPlaybackFollows() {
        launch(new Intent());
        // The first tap sets repeat to a single track.
        click(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        // 3500 ms is past the 3000 ms end of the track.
        run(Duration.ofMillis(3500));
        // One track repeats: the last track starts again instead of stopping.
        assertTrue(service.get().isPlaying());
        assertEquals(second, service.get().getCurrentItem().title);

        // The second tap sets repeat to all tracks; another 3500 ms ends the last track, and the
        // list wraps to the first.
        click(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        run(Duration.ofMillis(3500));
        assertEquals(first, service.get().getCurrentItem().title);
        // All tracks repeating, Previous and Next wrap round the list.
        click(R.id.prev);
        assertEquals(second, service.get().getCurrentItem().title);
        click(R.id.next);
        assertEquals(first, service.get().getCurrentItem().title);

        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.get().getRepeatMode());
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_off));
        // With repeat off, Previous on the first track stays on it.
        click(R.id.prev);
        assertEquals(first, service.get().getCurrentItem().title);
        click(R.id.next);
        // Next goes to the last track; once it ends, playback stops.
        run(Duration.ofMillis(3500));
        assertTrue(service.get().isStopped());

        click(R.id.indicator_shuffle);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.get().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.get().getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        // The extra is a row index: 1 is the second track.
        launch(new Intent().putExtra("AutoPlayTrack", 1));

        assertTrue(service.get().isPlaying());
        assertEquals(second, service.get().getCurrentItem().title);
        assertEquals(second, text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsGettingInfoThenTitleDescriptionAndTags() throws Exception {
        // Only an artist is set; the album is left out, so its field is hidden.
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        launch(new Intent());
        contextMenu(0, R.string.audio_context_menu_track_info);
        // A progress dialog stands in while the tags load.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Blocks until the background lookup is done; run then delivers its result on the main
        // looper.
        infoTask.apply(page).get();
        run(Duration.ZERO);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(first, text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone maker", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(firstDescription, text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void rotatingWhileTrackInfoLoadsAndThePlaylistIsLoadingShowsTheInfo() {
        launch(new Intent());
        contextMenu(0, R.string.audio_context_menu_track_info);
        // The page's playlist manager is loading, so the recreated page has no playlist yet when it restores the dialog.
        app.getSharedPreferences(pageClass.getName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // Recreates the page, as a rotation does, while the track info dialog is still open.
        controller.recreate();
        page = controller.get();
        // The framework shows the saved loading dialog (id 3 on both pages) again and prepares it; Robolectric leaves that out.
        page.showDialog(3);
        run(Duration.ZERO);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(first, text(info.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void soundsAreSetThroughSetRingtoneServiceAfterConfirmAndPermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing system settings is denied, so confirming leads to the settings screen first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch(new Intent());
        contextMenu(0, R.string.audio_context_menu_ringtone);
        run(Duration.ZERO);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(Duration.ZERO);
        // The page asks for the write-settings permission with a screen it expects a result from.
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The permission is allowed before the result comes back, so the page goes on to ask for
        // storage.
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        run(Duration.ZERO);
        // With both permissions granted, these two requests start SetRingtoneService directly: a
        // notification sound from row 0 and an alarm from row 1.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        run(Duration.ZERO);

        // Each sound is a copy of the row's track, in its own public folder, marked as its kind.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Three requests, in the order they were made: ringtone, notification, alarm.
        assertEquals(3, started.size());
        for (int i = 0; i < 3; i++) {
            Intent intent = started.get(i);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));
            // Runs each request on the test thread.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The first two sounds come from row 0 (tone_a.wav), the alarm from row 1
            // (tone_b.wav).
            try (InputStream track = app.getAssets().open(pageClass.getSimpleName() + (i < 2 ? "/tone_a.wav" : "/tone_b.wav"));
                 InputStream copy = app.getContentResolver().openInputStream(sound);
                 Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, kinds[i]}, null, null, null)) {
                assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
                assertTrue(row.moveToFirst());
                assertTrue(row.getString(0).startsWith(folders[i]));
                // The column for the sound's kind is 1.
                assertEquals(1, row.getInt(1));
            }
        }
    }

    @Test
    public void shareSendsListeningToText() {
        launch(new Intent());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(rowShare, sharedText());
    }

    @Test
    public void optionsShareGotoCurrentTrackAndStop() {
        launch(new Intent());
        // Plays the first track, so the options share names it.
        row(0).performClick();
        run(Duration.ZERO);

        menu(R.id.share);
        assertEquals(optionsShare, sharedText());
        menu(R.id.goto_current_track);
        assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(service.get().isStopped());
        // Stop also ends the service's foreground, and the controls and row reset.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(row(0), R.id.status_text));
    }

    @Test
    public void leavingAndComingBackKeepsListScrollAndModes() {
        launch(new Intent());
        // Shuffle on, and with one tap repeat set to single.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // The two rows do not both fit: scrolled down, the second is the first wholly visible one.
        list().setSelection(1);
        run(Duration.ZERO);
        assertEquals(1, layoutManager.apply(page).findFirstCompletelyVisibleItemPosition());
        // The page ends fully before a new one is launched.
        controller.pause().stop().destroy();

        launch(new Intent());
        assertEquals(2, list().getCount());
        // The new page comes back to the same scroll position and modes.
        assertEquals(1, layoutManager.apply(page).findFirstCompletelyVisibleItemPosition());
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));
    }
}
