/*
 * Loads the Activity named by the page property, PodcastPreferences when unset. Before launching
 * it, this creates AudioService and AudioCacheService and registers their binders, so the page's
 * bindService calls for those components reach these two instances. It tries to serve the podcast
 * feeds with a PodcastHost on port 18089. Then it launches the page and hands every queued
 * startService intent to the matching instance, or calls onHandleIntent on a new service, until
 * none is queued. Last, it prints the title, the visible texts and the visible toolbar menu titles
 * to standard output.
 */
package com.mivorio.dev530702.app1075310;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.BindException;

import podcasthost.PodcastHost;

/**
 * The host's start command (README): starts the page named by -Dpage as the launcher would, lets the
 * services it starts run, and prints what its screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String page = System.getProperty("page", "PodcastPreferences");
        // The page must be a simple class name in this package and must extend Activity. Otherwise
        // forName throws ClassNotFoundException or asSubclass throws ClassCastException, and the
        // run fails.
        Class<? extends Activity> type = Class.forName(Start.class.getPackage().getName() + "." + page)
                .asSubclass(Activity.class);
        // The framework's part: the bound services run, and the podcast feeds are served on loopback.
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding by component alone returns this instance's binder, so a bound client and
        // runStartedServices work on the same AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache binder is registered for an intent that carries the START action as well as
        // the component, unlike AudioService, which is matched by component only.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev530702.app1075310.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        PodcastHost host = new PodcastHost(18089);
        // If the port is already in use, start throws BindException and host becomes null. The
        // finally block then leaves alone a server this run did not start.
        try {
            host.start();
        } catch (BindException e) {
            host = null; // a PodcastHost started by hand serves the feeds
        }
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() runs create, start, postCreate, resume and visible, so the page's startup
            // work has queued its services before they are drained.
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            runStartedServices(app);

            System.out.println("== " + page + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            // the options menu, as the toolbar (the action bar) holds it
            View bar = activity.findViewById(R.id.toolbar);
            // With no view of that id, or a view that is not a Toolbar, the menu is null and the
            // loop prints nothing.
            Menu menu = bar instanceof Toolbar ? ((Toolbar) bar).getMenu() : null;
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    System.out.println("menu: " + item.getTitle());
                }
            }
        } finally {
            if (host != null) {
                host.stop();
            }
        }
    }

    /**
     * Created in start before the page launches. runStartedServices sends start intents for these
     * two classes to these same instances, matching the binders registered for binding.
     */
    private AudioService audio;
    private AudioCacheService cache;

    /** Delivers the services the page started, as the framework would, until none is left. */
    private void runStartedServices(Application app) throws Exception {
        // Each pass idles the main looper first, so work posted by earlier starts can queue more
        // services. The loop ends only when the queue is empty after an idle.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                // Flags 0 and start id 1 are passed every time, and one instance receives every
                // start for its class.
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // an IntentService: its work, as its worker thread would do it
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                // A new service is built and created for each such intent, so no state carries
                // over between these starts.
                work.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            }
        }
    }

    /** Prints visible texts; a list prints one line per row. */
    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under it prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A list prints through its adapter with a null convertView, so it prints every row the
        // adapter has, not just the children laid out. PodcastPreferences, for example, prints
        // "row 0: [Default play mode] [Stream]".
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, list), row);
                System.out.println("row " + i + ":" + row);
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, and each line starts with the view's simple class name, as
            // in "TextView: Settings".
            if (text.length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /**
     * Appends each visible non-empty text in tree order, each in brackets. A TextView with empty
     * text adds nothing, and its children are not walked.
     */
    private static void texts(View view, StringBuilder row) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
