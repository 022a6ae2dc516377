/*
 * Runs SetRingtoneService's work on the test thread for a track file that does not exist. It
 * checks that the only broadcast is ERROR and that no alarm sound gets set. A
 * LocalBroadcastManager receiver records each action with the shared prefix cut off. tearDown
 * unregisters it and destroys the service after every test, because the manager is a singleton
 * that would keep it across tests.
 */
package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra key and action name in this test is this prefix plus a short name.
     */
    private static final String PREFIX = "com.mivorio.dev530702.app1075310.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cuts off the prefix, so an action "...SetRingtoneService.ERROR" is recorded as
            // "ERROR".
            heard.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    private ServiceController<SetRingtoneService> service;

    /** The support LocalBroadcastManager outlives a test: its receiver and the service go. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts the service with the extras the screens put, as an IntentService runs it. */
    private void setSound(String uri, int type) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = "Tone A";
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio629588");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() attaches the service to the application. onHandleIntent is then called directly
        // rather than through onStartCommand, so the work finishes on this thread before the next
        // line.
        service = Robolectric.buildService(SetRingtoneService.class, intent).create();
        service.get().onHandleIntent(intent);
        // LocalBroadcastManager posts its deliveries to the main looper, so heard stays empty
        // until this idle runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unreadableTrackBroadcastsError() {
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);

        // Exactly one broadcast, ERROR, and no RINGTONE_SET for missing.wav.
        assertEquals("[ERROR]", heard.toString());
        // The alarm default stays unset, so the failed attempt wrote nothing for TYPE_ALARM.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
