/*
 * Drives the dashboard service and the screens of MainActivity with simulated GPS fixes due west
 * of one fixed camera from the bundled list. The tests check the notification, the dashboard and
 * mini-dashboard views, and how many alarm beeps play. Beeps are counted through a
 * ShadowMediaPlayer info provider, which is consulted once per media source. startFromButton
 * starts the service from the screen, runs it as Android would and waits for the fixed cameras to
 * load. fixWestOfCamera then sends a fix and waits until the notification shows its distance, so
 * the assertions after it see the service's state for that fix.
 */
package com.prirevio.flitsers.uxdashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirevio.flitsers.FlitsApp;
import com.prirevio.flitsers.FlitserData;
import com.prirevio.flitsers.Host;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.csvlists.StaticEnforcement;
import com.prirevio.flitsers.uxmain.MainActivity;
import com.prirevio.flitsers.uxsubmit.SubmitActivity;

import java.lang.ref.Reference;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** The fixed camera "A2 Li 62.9" of res/raw/static_nl, 100 km/h */
    private static final double CAMERA_LAT = 52.0900, CAMERA_LON = 5.0300;
    /**
     * Meters in one degree of longitude at the camera's latitude: 111320 × cos(52.09°) ≈ 68,400 m.
     * A fix 200 m west therefore lies about 0.00292° lower in longitude.
     */
    private static final double METERS_PER_DEGREE_LON = 111320 * Math.cos(Math.toRadians(CAMERA_LAT));

    /**
     * Incremented each time the media info provider is consulted; the tests count each increment
     * as one beep.
     */
    private final AtomicInteger beeps = new AtomicInteger();
    private MainActivity main;
    private NotificationManager notifications;

    @Before
    public void openDashboard() {
        // MediaInfo(100, 0) gives every sound 100 ms of duration and no preparation delay, so the
        // beeps finish well within the idled time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            beeps.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // alarmReleaseTime is static and outlives a single test. Setting it to 0 gives every test
        // the same starting alarm state.
        ReflectionHelpers.setStaticField(DashboardServiceAlarm.class, "alarmReleaseTime", 0L);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ServiceController<DashboardService> startFromButton() throws Exception {
        // The button only asks Android to start the service, and Robolectric just records that.
        // Host.runStartedService then creates and starts the service and connects the waiting
        // bindings.
        main.findViewById(R.id.uxdashboard_btn_enable).performClick();
        ServiceController<DashboardService> service = Host.runStartedService(DashboardService.class);
        // the fixed cameras are parsed off the main thread before the first fix is looked up
        final boolean[] loaded = {false};
        ((FlitsApp) main.getApplication()).getData().requestStaticEnforcements(new FlitserData.DataListener<StaticEnforcement[]>() {
            @Override
            public void onResultsAvailable(StaticEnforcement[] result) {
                loaded[0] = true;
            }
        });
        // Without this wait, the first fix could be looked up before any camera is loaded, and
        // fixWestOfCamera would time out.
        Host.idleUntil(() -> loaded[0]);
        return service;
    }

    /** A GPS fix this many meters west of the camera, driving at this speed; returns when the service has looked it up */
    private void fixWestOfCamera(int meters, float speedMs) throws Exception {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(CAMERA_LAT);
        // Only the longitude changes, so the fix lies due west at the camera's latitude.
        fix.setLongitude(CAMERA_LON - meters / METERS_PER_DEGREE_LON);
        fix.setSpeed(speedMs);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Location camera = new Location("");
        camera.setLatitude(CAMERA_LAT);
        camera.setLongitude(CAMERA_LON);
        // The expected distance comes from Location.distanceTo rounded to whole meters, not from
        // the requested meters, because the degree conversion above is approximate. For 200 m it
        // still rounds to 200, as the dashboard assertions show.
        final String distance = "Afstand tot flitser: " + Math.round(fix.distanceTo(camera)) + "m";
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Waiting on the notification text instead of a fixed time proves the service has handled
        // this particular fix.
        Host.idleUntil(() -> notificationText().equals(distance));
    }

    /**
     * Notification id 1 is the service's foreground notification. Its absence reads as "", so a
     * wait on it simply keeps polling.
     */
    private String notificationText() {
        Notification notification = shadowOf(notifications).getNotification(1);
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void serviceWarnsOfTheNearestCameraOnDashboardAndMiniDashboard() throws Exception {
        ServiceController<DashboardService> service = startFromButton();
        assertEquals("Dashboard gestart", String.valueOf(shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("the service runs in the foreground", 1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.uxdashboard_btn_disable).getVisibility());

        fixWestOfCamera(200, 25f);
        Notification notification = shadowOf(notifications).getNotification(1);
        // A speed of 25 m/s × 3.6 = 90 km/h, which appears in the notification title, on the
        // dashboard and on the mini-dashboard.
        assertEquals("Eigen snelheid: 90 km/u", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertEquals("90", text(R.id.textCurrentSpeedKMH));
        assertEquals("Aan", text(R.id.textStatusGPS));
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_uxdashboard_cards_flitser).getVisibility());
        assertEquals("A2 Li 62.9", text(R.id.text_uxdashboard_cards_flitser_title));
        assertEquals("Utrecht", text(R.id.text_uxdashboard_cards_flitser_subtitle));
        assertEquals("100", text(R.id.text_uxdashboard_cards_flitser_maxspeed));
        assertEquals("200 m", text(R.id.text_uxdashboard_cards_flitser_distance));
        // Both progress bars show 300 at 200 m, and both grow as the camera nears.
        assertEquals(300, ((ProgressBar) main.findViewById(R.id.bar_uxdashboard_cards_flitser_distance)).getProgress());

        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_mini_dashboard_inner).getVisibility());
        assertEquals("90", text(R.id.text_speed));
        assertEquals("A2 Li 62.9", text(R.id.text_nearest_title));
        assertEquals("200", text(R.id.text_distance));
        assertEquals(300, ((ProgressBar) main.findViewById(R.id.progress_distance)).getProgress());

        // Idling 2.5 s of the looper clock gives the alarm time to play; at 200 m two beeps are
        // expected.
        Host.idleFor(2500);
        assertEquals("within two thirds of the radius: two beeps", 2, beeps.get());

        // Disabling only requests a stop, so destroy is called by hand before the removed
        // notification, the toast and the reset screen are checked.
        main.findViewById(R.id.uxdashboard_btn_disable).performClick();
        assertEquals(DashboardService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Host.idleFor(100);
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals("Dashboard gestopt", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.uxdashboard_btn_enable).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.container_uxdashboard_cards_flitser).getVisibility());
        // The service's run time is expected as an analytics hit in the log under the GAv4 tag.
        assertTrue(ShadowLog.getLogsForTag("GAv4").toString().contains("&utv=DashboardService[RunTime]"));
    }

    @Test
    public void alarmSpeedsUpAsTheCameraNears() throws Exception {
        startFromButton();
        // Each pair is a distance west in meters and the beeps expected during 6 s of idle time
        // there. The counter is reset at every step, and closer fixes give more beeps: 1, 2, then
        // 3.
        int[][] stepsAndBeeps = {{450, 1}, {300, 2}, {100, 3}};
        for (int[] step : stepsAndBeeps) {
            beeps.set(0);
            fixWestOfCamera(step[0], 25f);
            Host.idleFor(6000);
            assertEquals("beeps at " + step[0] + " m", step[1], beeps.get());
        }
    }

    @Test
    public void alarmKeepsQuietWhenSlowMovingAwayOutsideRadiusOrMuted() throws Exception {
        startFromButton();
        // With speedMatters on, a fix below the camera's limit stays silent: 10 m/s is 36 km/h at
        // a 100 km/h camera.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.pref_speedMatters), true).commit();

        fixWestOfCamera(400, 10f);
        Host.idleFor(6000);
        assertEquals("36 km/h at a 100 km/h camera", 0, beeps.get());
        // At 30 m/s (108 km/h) and 300 m there are two beeps. The next fix at 350 m is farther
        // away, so the car is moving away and no beeps are added.
        fixWestOfCamera(300, 30f);
        Host.idleFor(6000);
        assertEquals(2, beeps.get());
        fixWestOfCamera(350, 30f);
        Host.idleFor(6000);
        assertEquals("moving away", 2, beeps.get());
        fixWestOfCamera(600, 30f);
        Host.idleFor(6000);
        assertEquals("outside the radius", 2, beeps.get());

        // The sound button mutes through FlitsApp.Settings. Even at 100 m, where the previous test
        // got three beeps, the count stays at 2.
        main.findViewById(R.id.uxdashboard_imgbtn_sound).performClick();
        assertTrue(FlitsApp.Settings.isMuted(main));
        fixWestOfCamera(100, 30f);
        Host.idleFor(6000);
        assertEquals("muted", 2, beeps.get());
    }

    @Test
    public void notificationActionsStopTheServiceAndOpenSubmit() throws Exception {
        ServiceController<DashboardService> service = startFromButton();
        Notification notification = shadowOf(notifications).getNotification(1);

        // Action 1 leads to SubmitActivity and action 0 stops the service. In this case the
        // service stops itself, unlike the disable button, where the test destroys it.
        assertEquals(SubmitActivity.class.getName(), shadowOf(notification.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        notification.actions[0].actionIntent.send();
        Host.idleFor(100);
        assertNull(shadowOf(notifications).getNotification(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void serviceStopsWithToastWhenGpsIsOff() throws Exception {
        // With GPS off, the service shows a toast asking to turn it on and stops itself right
        // after starting.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ServiceController<DashboardService> service = startFromButton();

        assertEquals("Zet de GPS aan om het dashboard te gebruiken", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void compassPointsAtTheNearestCameraAndNightModeRecreatesDark() throws Exception {
        // The sensors are added before a new activity is built, so they exist when the newly
        // set-up screen looks for them. This replaces the activity from openDashboard.
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        startFromButton();
        fixWestOfCamera(200, 25f);

        // lying flat, top to magnetic north: the camera lies east, a quarter turn clockwise less the declination
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0f, 0f, 9.81f}).build());
        // Each sensor event gets idle time so the screen handles it before the next one arrives.
        Host.idleFor(200);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {0f, 20f, -45f}).build());
        Host.idleFor(200);
        // The declination is taken at the camera for the shadow clock's time. The compass image
        // must be rotated 90° minus that, within 1°.
        float declination = new GeomagneticField((float) CAMERA_LAT, (float) CAMERA_LON, 0f, ShadowSystem.currentTimeMillis()).getDeclination();
        assertEquals(90 - declination, main.findViewById(R.id.img_uxdashboard_cards_flitser_speedsigncompass).getRotation(), 1);

        // The old fragments and views are taken before night mode recreates the activity, so they
        // can be checked afterwards.
        Fragment dashboard = main.getSupportFragmentManager().findFragmentById(R.id.placeholderMainActivity);
        Fragment miniDashboard = main.getSupportFragmentManager().findFragmentById(R.id.fragmentMiniDashboard);
        TextView distance = (TextView) main.findViewById(R.id.text_uxdashboard_cards_flitser_distance), miniSpeed = (TextView) main.findViewById(R.id.text_speed);
        // The night-mode button destroys the current activity and recreates it with the night
        // theme.
        main.findViewById(R.id.uxdashboard_imgbtn_nightmode).performClick();
        Host.idleFor(100);
        assertTrue(main.isDestroyed());
        assertEquals(R.style.Theme_FlitsControle_Night, (int) ReflectionHelpers.<Integer>callInstanceMethod(controller.get(), "getThemeResId"));

        Host.idleFor(1000);
        // The later fix at 300 m and 30 m/s would show "300 m" and "108" if the destroyed views
        // still received updates; they keep "200 m" and "90".
        fixWestOfCamera(300, 30f);
        assertEquals("the destroyed screens no longer follow the service", "200 m 90", distance.getText() + " " + miniSpeed.getText());
        // the service holds its listeners weakly: the old screens are kept until they are checked
        Reference.reachabilityFence(dashboard);
        Reference.reachabilityFence(miniDashboard);
    }
}
