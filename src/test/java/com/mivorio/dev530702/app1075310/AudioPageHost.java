package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The host's part for the asset-tone pages' tests: the page class names its asset folder. */
abstract class AudioPageHost<A extends Activity> {

    static final String RINGTONE_EXTRA = "com.mivorio.dev530702.app1075310.SetRingtoneService.";

    private final Class<A> pageClass;
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> service;
    ActivityController<A> controller;
    A page;
    /** Services the page started other than AudioService. */
    final List<Intent> started = new ArrayList<>();
    DataSource toneA;

    AudioPageHost(Class<A> pageClass) {
        this.pageClass = pageClass;
    }

    /** Media info for the two asset tones, and AudioService bound for real. */
    @Before
    public void setUp() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[] {"tone_a.wav", "tone_b.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(pageClass.getSimpleName() + "/" + tone);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
            afd.close();
            toneA = toneA == null ? source : toneA;
        }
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
    void launch(Intent launch) {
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
    ListView list() {
        return (ListView) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
    }

    View row(int index) {
        return list().getChildAt(index - list().getFirstVisiblePosition());
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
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
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(page.getString(titleRes))) {
                page.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    boolean checked(int parent, int id) {
        Menu menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        return menu.findItem(parent).getSubMenu().findItem(id).isChecked();
    }

    String sharedText() {
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
