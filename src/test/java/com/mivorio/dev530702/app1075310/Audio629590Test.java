package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio629590Test extends AudioPageHost<Audio629590> {

    public Audio629590Test() {
        super(Audio629590.class);
    }

    @Before
    public void touchMode() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void opensWithTitleAndItsTwoAssetTracks() {
        launch(new Intent());

        assertEquals(page.getString(R.string.Audio629590_activity_title), page.getTitle().toString());
        assertEquals("Middle tone", text(row(0), R.id.title_text));
        assertEquals("A short middle tone", text(row(0), R.id.description_text));
        assertEquals("Very high tone", text(row(1), R.id.title_text));
        assertEquals(2, list().getCount());
        assertEquals(page.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingRowPlaysItAndControlsFollow() {
        launch(new Intent());
        row(1).performClick();
        run(Duration.ofMillis(1000));

        assertTrue(service.get().isPlaying());
        assertEquals("Very high tone", service.get().getCurrentItem().title);
        assertEquals(page.getString(R.string.status_playing), text(row(1), R.id.status_text));
        assertEquals("Very high tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));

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
        assertEquals("0:02", text(R.id.time_current));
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
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_off));
        click(R.id.next);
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
        launch(new Intent().putExtra("AutoPlayTrack", 1));

        assertTrue(service.get().isPlaying());
        assertEquals("Very high tone", service.get().getCurrentItem().title);
        assertEquals("Very high tone", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsGettingInfoThenTitleDescriptionAndTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        launch(new Intent());
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        page.trackInfoTask.get();
        run(Duration.ZERO);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Middle tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone maker", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("A short middle tone", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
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
        assertEquals("0:00", text(R.id.time_current));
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
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));
    }
}
