package com.prirevio.flitsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.prirevio.flitsers.uxsubmit.SubmitActivity;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import nl.flitsersnederland.api.FlitsersNederlandServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * What Android and the world around the app do that Robolectric leaves to the tests.
 */
public final class Host {

    /** Idles the main looper until the condition holds: Volley and AsyncTask deliver there from their own threads. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // 3000 rounds of at least 10 ms each make the wait fail after roughly 30 seconds of real
        // time, not looper time.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Idling only runs messages that are already posted, so real time must pass for the
            // worker threads to post their results.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Moves the main looper's clock on and runs the delayed messages that fall due, without
     * waiting in real time.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** A tap on a child row of an expandable list */
    public static void tapChild(ExpandableListView list, int groupPosition, int childPosition) {
        // getChildAt counts only the rows on screen, so the flat position is made relative to the
        // first visible row; the row must be visible.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
    }

    /**
     * Runs the service that the app asked to start, as Android does: created, started, and connected
     * to the bindings that were waiting for it.
     */
    public static <T extends Service> ServiceController<T> runStartedService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1, as for the first start of a service.
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Every connection that was waiting gets this one binder, bound with the same intent the
        // app started.
        IBinder binder = service.get().onBind(intent);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(intent.getComponent(), binder);
        }
        return service;
    }

    /** Fills the submit screen of the type (SubmitActivity.TYPE_*) and sends it; the server thanks */
    public static void submit(int type, int[] fields, String... values) throws Exception {
        SubmitActivity activity = Robolectric.buildActivity(SubmitActivity.class,
                new Intent().putExtra(SubmitActivity.SUBMIT_TYPE, type)).setup().get();
        // The fragment is found by a tag built from the type, so the type must match a fragment
        // the activity adds.
        View form = activity.getSupportFragmentManager().findFragmentByTag("fragment-" + type).getView();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        // A submission shows two toasts; counting first makes the wait target this submission's
        // toasts, the latest being the thanks.
        final int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.send).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("Bedankt voor je bijdrage!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The Flitsers Nederland stand-in on the address that the tests' setting points the app at; it starts empty.
     * The device gets an Android ID, which the app sends with its ratings.
     */
    public static final class Api extends ExternalResource {

        public FlitsersNederlandServer server;

        @Override
        protected void before() throws Exception {
            // The flitsers.baseUrl property must be set and carry an explicit port; URI.getPort
            // gives -1 without one.
            server = new FlitsersNederlandServer(URI.create(System.getProperty("flitsers.baseUrl")).getPort());
            server.start();
            // A fixed Android ID, so the ratings the app sends carry a known device ID.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "4f1c2a9d7b3e6a05");
        }

        @Override
        protected void after() {
            // Stopping after each test frees the port, so the next test's server can bind it and
            // start empty.
            server.stop();
        }
    }
}
