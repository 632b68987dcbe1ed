package com.prirevio.flitsers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import nl.flitsersnederland.api.FlitsersNederlandServer;

import org.junit.rules.ExternalResource;

/**
 * What Android and the world around the app do that Robolectric leaves to the tests.
 */
public final class Host {

    /** Idles the main looper until the condition holds: Volley and AsyncTask deliver there from their own threads. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** A tap on a child row of an expandable list */
    public static void tapChild(ExpandableListView list, int groupPosition, int childPosition) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
    }

    /** The Flitsers Nederland stand-in on the address that the tests' setting points the app at; it starts empty. */
    public static final class Api extends ExternalResource {

        public FlitsersNederlandServer server;

        @Override
        protected void before() throws Exception {
            server = new FlitsersNederlandServer(URI.create(System.getProperty("flitsers.baseUrl")).getPort());
            server.start();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }
}
