/*
 * Runs the app's launcher activity under Robolectric with a local FlitsersNederlandServer
 * listening on the port of the flitsers.baseUrl system property. It then prints the activity name,
 * its action bar title and every non-empty text in the visible view tree. The server is stopped in
 * finally even if launching fails. print walks the tree depth first, indents one more space per
 * level, and skips invisible views together with all their children.
 */
package com.prirevio.flitsers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URI;

import nl.flitsersnederland.api.FlitsersNederlandServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): launches the app as Android's launcher would, in Robolectric (the host here),
 * with the Flitsers Nederland stand-in server up, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        // Only the port is taken from the URL, and the property must be set, or URI.create gets
        // null.
        FlitsersNederlandServer server = new FlitsersNederlandServer(URI.create(System.getProperty("flitsers.baseUrl")).getPort());
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The class comes from the launch intent's component, so whichever activity the
            // manifest marks as launcher is started.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs pending main-looper work so the printed screen reflects posted UI updates.
            shadowOf(Looper.getMainLooper()).idle();

            // The launcher activity must be an AppCompatActivity for this cast to succeed.
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            System.out.println("== " + launch.getComponent().flattenToShortString() + ", title: " + actionBar.getTitle());
            print(activity.getWindow().getDecorView(), "");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
