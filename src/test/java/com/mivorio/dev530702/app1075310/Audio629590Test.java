package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio629590Test {

    private static final String RINGTONE_EXTRA = "com.mivorio.dev530702.app1075310.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private ActivityController<Audio629590> controller;
    private Audio629590 page;
    /** Services the page started other than AudioService. */
    private final List<Intent> started = new ArrayList<>();

    /** The host's part: media info for the two asset tones, and AudioService bound for real. */
    @Before
    public void setUp() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[] {"tone_a.wav", "tone_b.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio629590/" + tone);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.get().onBind(null));
    }

    /** The page and the service go, as the host ends them, so no later test meets their receivers or state. */
    @After
    public void tearDown() {
        if (page != null && !page.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        service.destroy();
    }

    /** Starts the page as the launcher does. */
    private Audio629590 launch(Intent launch) {
        controller = Robolectric.buildActivity(Audio629590.class, launch.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        page = controller.get();
        run(Duration.ZERO);
        return page;
    }

    /** Delivers the page's startService calls (AudioService gets its commands) and lets time pass. */
    private void run(Duration time) {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.get().onStartCommand(intent, 0, 1);
            } else if (intent != null) {
                started.add(intent);
            }
        } while (intent != null);
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The list view inside the page's RecyclerView. */
    private ListView list() {
        return (ListView) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
    }

    private View row(int index) {
        return list().getChildAt(index - list().getFirstVisiblePosition());
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        run(Duration.ZERO);
    }

    private void menu(int id) {
        shadowOf(page).clickMenuItem(id);
        run(Duration.ZERO);
    }

    /** Long-presses a row (the framework builds its context menu) and picks the item titled titleRes. */
    private void contextMenu(int index, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(page.getString(titleRes))) {
                page.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        return menu;
    }

    private boolean checked(Menu menu, int parent, int id) {
        return menu.findItem(parent).getSubMenu().findItem(id).isChecked();
    }

    private String sharedText() {
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleAndItsTwoAssetTracks() {
        launch(new Intent());

        assertEquals(page.getString(R.string.Audio629590_activity_title), page.getTitle().toString());
        assertEquals("Middle tone", text(row(0), R.id.title_text));
        assertEquals("A short middle tone", text(row(0), R.id.description_text));
        assertEquals("Very high tone", text(row(1), R.id.title_text));
        assertEquals(2, list().getCount());
        assertEquals(page.getString(R.string.no_track), text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappingRowPlaysItAndControlsFollow() {
        launch(new Intent());
        row(1).performClick();
        run(Duration.ofMillis(1000));

        assertTrue(service.get().isPlaying());
        assertEquals("Very high tone", service.get().getCurrentItem().title);
        assertEquals(page.getString(R.string.status_playing), text(row(1), R.id.status_text));
        assertEquals("Very high tone", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(page.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:03", text(page.getWindow().getDecorView(), R.id.time_total));

        click(R.id.pause);
        assertTrue(service.get().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(page.getString(R.string.status_paused), text(row(1), R.id.status_text));
        click(R.id.play);
        assertTrue(service.get().isPlaying());
        click(R.id.prev);
        assertEquals("Middle tone", service.get().getCurrentItem().title);
        click(R.id.next);
        assertEquals("Very high tone", service.get().getCurrentItem().title);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run(Duration.ZERO);
        assertEquals(2000, service.get().getCurrentPosition());
        assertEquals("0:02", text(page.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModesWithToastsAndPlaybackFollows() {
        launch(new Intent());
        click(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        run(Duration.ofMillis(3500));
        // One track repeats: the last track starts again instead of stopping.
        assertTrue(service.get().isPlaying());
        assertEquals("Very high tone", service.get().getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        run(Duration.ofMillis(3500));
        assertEquals("Middle tone", service.get().getCurrentItem().title);

        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.get().getRepeatMode());
        assertTrue(checked(optionsMenu(), R.id.repeat_mode, R.id.repeat_mode_off));
        click(R.id.next);
        run(Duration.ofMillis(3500));
        assertTrue(service.get().isStopped());

        click(R.id.indicator_shuffle);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.get().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.get().getShuffleMode());
        assertTrue(checked(optionsMenu(), R.id.shuffle_mode, R.id.shuffle_mode_off));
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        launch(new Intent().putExtra("AutoPlayTrack", 1));

        assertTrue(service.get().isPlaying());
        assertEquals("Very high tone", service.get().getCurrentItem().title);
        assertEquals("Very high tone", text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoShowsGettingInfoThenTitleAndDescription() throws Exception {
        launch(new Intent());
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        page.trackInfoTask.get();
        run(Duration.ZERO);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Middle tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short middle tone", text(info.getWindow().getDecorView(), R.id.description_text));
        // An asset has no stream status and this page reads no tags from it.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void soundsAreSetThroughSetRingtoneServiceAfterConfirmAndPermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch(new Intent());
        contextMenu(0, R.string.audio_context_menu_ringtone);
        run(Duration.ZERO);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(Duration.ZERO);
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        run(Duration.ZERO);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        run(Duration.ZERO);

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        assertEquals(3, started.size());
        for (int i = 0; i < 3; i++) {
            Intent intent = started.get(i);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        assertEquals("tone_b.wav", ((AudioItem) started.get(2).getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).uri);
    }

    @Test
    public void shareSendsListeningToText() {
        launch(new Intent());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(page.getString(R.string.listening_to, "Very high tone tone_b.wav"), sharedText());
    }

    @Test
    public void optionsShareGotoCurrentTrackAndStop() {
        launch(new Intent());
        row(0).performClick();
        run(Duration.ZERO);

        menu(R.id.share);
        assertEquals(page.getString(R.string.listening_to, "Middle tone") + " tone_a.wav", sharedText());
        menu(R.id.goto_current_track);
        assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(service.get().isStopped());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(page.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void leavingAndComingBackKeepsListScrollAndModes() {
        launch(new Intent());
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // The two rows do not both fit: scrolled down, the second is the first wholly visible one.
        list().setSelection(1);
        run(Duration.ZERO);
        assertEquals(1, page.layoutManager.findFirstCompletelyVisibleItemPosition());
        controller.pause().stop().destroy();

        launch(new Intent());
        assertEquals(2, list().getCount());
        assertEquals(1, page.layoutManager.findFirstCompletelyVisibleItemPosition());
        Menu menu = optionsMenu();
        assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_single));
    }
}
