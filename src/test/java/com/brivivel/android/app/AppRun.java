/*
 * Shared helpers for the Robolectric tests: they start and stop the stubserver Server and publish
 * its address in the "brivivel.server" system property, and they launch activities the way the
 * device does. The app works on background threads as well as on the main looper, so waiting runs
 * on real time: settle and waitFor alternate idling the main looper with short sleeps. texts and
 * collect flatten a view tree into its visible strings, which the tests then compare with expected
 * lists.
 */
package com.brivivel.android.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.activities.LauncherActivity;
import com.brivivel.android.app.activities.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in back end on a free port of this machine, the app started from its
 * launcher as the device would, and waiting for the app's background work to reach the screen.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Starts the stand-in server with a seed (null = the default) and points the app at it. */
    public static void startServer(String seed) throws Exception {
        // Stopping first lets a test restart the server with another seed after the rule has
        // already started one; the property gets the port that start returns, not the 0 passed in.
        Server.stop();
        int port = Server.start(0, seed);
        System.setProperty("brivivel.server", "http://localhost:" + port);
    }

    /** The stand-in server around each test: started with the default seed, stopped after. */
    public static final class StandIn extends ExternalResource {
        @Override
        protected void before() throws Exception {
            startServer(null);
        }

        @Override
        protected void after() {
            // the app's requests still in flight land in this test, not in the next one's start
            settle(1000);
            Server.stop();
        }
    }

    /** Runs the steps with the stand-in down, as with no network; then starts it again on its port, logins kept. */
    public static void offline(Runnable steps) throws Exception {
        // The sessions map is taken before stopping because the restart with a null seed begins
        // from the default state; copying the entries back keeps the logged-in account valid once
        // the steps are done.
        Map<String, String> sessions = Server.getState().sessions;
        Server.stop();
        steps.run();
        // The port is read back from the published property so that the app, which keeps the old
        // address, reaches the restarted server.
        Server.start(URI.create(System.getProperty("brivivel.server")).getPort(), null);
        Server.getState().sessions.putAll(sessions);
    }

    /** Pulls the list down, as a user does: the spinner shows and the screen's refresh listener runs. */
    public static void pull(SwipeRefreshLayout swipe) {
        // Setting refreshing alone does not call the listener, so the private listener field is
        // read by reflection and invoked directly; this relies on the support library's field name
        // mListener.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    /** Launches the launcher activity and the MainActivity it starts. */
    public static MainActivity launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher is expected to start MainActivity; its started intent is taken (and
        // consumed) from the shadow and used to build MainActivity, so any extras the launcher set
        // carry over.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return start(MainActivity.class, next);
    }

    /**
     * Builds the activity through create, start and resume (setup) with the given intent, then
     * settles half a second so the first background loads can reach the screen before the caller
     * looks at it.
     */
    public static <T extends android.app.Activity> T start(Class<T> clazz, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(clazz, intent).setup();
        settle(500);
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Wall time bounds the loop, not the looper clock, because the background threads run on
        // real time. The condition is checked after each idle so posts from those threads are
        // applied first. A timeout returns false instead of throwing, so callers wrap the call in
        // assertTrue.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(50);
        }
        return false;
    }

    /** Lets background work and the main looper run for the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while idles the looper at least once even for zero or negative millis; the final
        // idle drains what arrived during the last sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen shown in the activity's content frame. */
    public static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The message of the latest alert dialog, or null when none has shown. */
    public static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so its children are not visited;
        // empty texts are skipped, so blank fields add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so a wait loop keeps going until
            // its deadline.
            Thread.currentThread().interrupt();
        }
    }
}
