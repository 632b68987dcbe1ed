package com.prirevio.flitsers.uxdashboard;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.prirevio.flitsers.FlitsApp;
import com.prirevio.flitsers.FlitserData;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.api2.models.LocalEnforcement;
import com.prirevio.flitsers.api2.models.MobileEnforcement;
import com.prirevio.flitsers.csvlists.StaticEnforcement;
import com.prirevio.flitsers.nlib.Enforcement;
import com.prirevio.flitsers.nlib.SpeedEnforcement;
import com.prirevio.flitsers.uxmain.MainActivity;
import com.prirevio.flitsers.uxsubmit.SubmitActivity;

/**
 * Foreground service that follows the device location, finds the nearest enforcement from the
 * static, local and mobile lists, sounds alarms and keeps an ongoing notification with speed and
 * distance. It stops itself when GPS is off, when GPS is disabled later, or on the shutdown
 * broadcast.
 */
public class DashboardService extends Service {

    /**
     * This broadcast is sent out when the service is started.
     */
    public static final String INTENT_ACTION_STARTED = "com.prirevio.flitsers.intent.action.DASHBOARD_STARTED";

    /**
     * This broadcast is sent out when the service is stopping
     */
    public static final String INTENT_ACTION_STOPPING = "com.prirevio.flitsers.intent.action.DASHBOARD_STOPPING";

    /**
     * This broadcast, with no data, will stop this service.
     */
    public static final String INTENT_ACTION_STOP_SERVICE = "com.prirevio.flitsers.intent.action.STOP_DASHBOARD";

    /** The minimum distance in meters between location update events sent to the service */
    public static final float LOCATION_UPDATE_DISTANCE = 3f; // meters

    /** The minimal time between location update events sent to the service */
    public static final int LOCATION_UPDATE_TIME = 15 * 60; // milliseconds

    /** Tag to use for logging */
    private static final String LOG_TAG = "/Dashboard";

    /**
     * The ID of the dashboard notification
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Interval in milliseconds between refreshes of the local and mobile enforcement lists
     * (15 hours).
     */
    private static final int UPDATE_TIME = 3600000 * 15;

    /**
     * Last time the service was started
     */
    private long startTime;

    /**
     * Fixed sample location with a preset speed.
     */
    private static final Location DEMO_LOCATION = new Location("");

    static {
        DEMO_LOCATION.setLatitude(53.21811d);
        DEMO_LOCATION.setLongitude(5.93886d);
        DEMO_LOCATION.setSpeed(10f);
    }

    /**
     * Fired by the notification's shutdown action. The notification is cancelled here, before
     * stopSelf, so it is gone even before onDestroy runs.
     */
    private BroadcastReceiver stopSelfBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelNotification();
            doStopSelf(null);
        }
    };

    /**
     * This handler is used to update the data contents every so many hours.
     */
    private Handler autoUpdater;

    private LocationManager locationManager;

    /**
     * Network fixes only bridge the wait for GPS. The GPS listener unregisters this one at its
     * first fix.
     */
    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            locationChanged(location);
        }
    };

    /**
     * GPS is required: disabling it stops the service with a toast asking to enable it. The first
     * GPS fix removes the network listener, so later updates come from GPS alone.
     */
    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            doStopSelf(getString(R.string.dashboardservice_enable_gps));
        }

        @Override
        public void onLocationChanged(Location location) {
            // Clean up
            locationManager.removeUpdates(networkLocationListener);
            locationChanged(location);
        }
    };

    private DashboardBinder binder = new DashboardBinder();

    private NotificationCompat.Builder notificationBuilder;

    private long lastLocationTime;

    private EnforcementsIndex index;

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Order matters here. startForeground needs notificationBuilder, so initializeNotification
     * runs first. index must exist before any list or location callback can reach it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        stopping = false;
        startTime = System.currentTimeMillis();
        lastLocationTime = 0;

        // Notification and foreground
        initializeNotification();
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

        index = new EnforcementsIndex();

        // Load static enfs
        ((FlitsApp)getApplication()).getData().requestStaticEnforcements(
                new FlitserData.DataListener<StaticEnforcement[]>() {
            @Override
            public void onResultsAvailable(StaticEnforcement[] list) {
                synchronized (index) {
                    index.setList("static", list);
                }
            }
        });

        // Set up the automatic updater
        autoUpdater = new Handler();
        // A delay of 0 fetches the local and mobile lists right away. updateRequester then reposts
        // itself every UPDATE_TIME.
        autoUpdater.postDelayed(updateRequester, 0);

        // Set up the stopSelfBroadcastReceiver
        registerReceiver(stopSelfBroadcastReceiver, new IntentFilter(INTENT_ACTION_STOP_SERVICE));

        // Request location updates
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // stopSelf does not end onCreate, so the STARTED broadcast below is still sent even when
        // GPS is off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            doStopSelf(getString(R.string.dashboardservice_enable_gps));
        } else {
            // The network provider is optional and is used only when enabled.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        LOCATION_UPDATE_TIME, LOCATION_UPDATE_DISTANCE, networkLocationListener);
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_TIME, LOCATION_UPDATE_DISTANCE, gpsLocationListener);
            Toast.makeText(this, getString(R.string.dashboardservice_started), Toast.LENGTH_SHORT)
                    .show();
        }

        // Announce we've started
        sendBroadcast(new Intent(INTENT_ACTION_STARTED));
    }

    /**
     * True when we're cleaning up. Makes sure later registered listeners do not try to update the
     * notification when it has just been canceled, making it reappear even after stopping the
     * service.
     */
    private boolean stopping = false;

    /**
     * stopping is set before cancelNotification so that updateNotification calls arriving later do
     * not post the notification again.
     */
    @Override
    public void onDestroy() {
        stopping = true;
        super.onDestroy();
        cancelNotification();
        unregisterReceiver(stopSelfBroadcastReceiver);

        autoUpdater.removeCallbacks(updateRequester);
        locationManager.removeUpdates(networkLocationListener);
        locationManager.removeUpdates(gpsLocationListener);

        // Announce we're stopping
        sendBroadcast(new Intent(INTENT_ACTION_STOPPING));

        ((FlitsApp)getApplication()).getAnalytics().sendTiming("usage",
                "DashboardService[RunTime]",
                System.currentTimeMillis() - startTime);

        Toast.makeText(this, getString(R.string.dashboardservice_stopped), Toast.LENGTH_SHORT).show();
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // START_STICKY asks the system to recreate the service if it is killed. The start intent
        // carries nothing used here.
        return Service.START_STICKY;
    }

    /**
     * Runs on each fix from either provider. It publishes the fix to binder listeners and starts
     * an async nearest search, whose result comes back later paired with this location. It also
     * reports timing: time since startTime for the first fix, then time since the previous fix.
     */
    private void locationChanged(final Location location) {
        Log.i(LOG_TAG, "Location changed: (" + location.getLatitude() + ", " +
                location.getLongitude() + ")");

        // Distribute the new location to anyone listening
        binder.publishLocationChange(location);

        // Load nearest enforcements
        index.findNearest(location, new EnforcementsIndex.SearchListener() {
            @Override
            public void onFound(Enforcement enforcement) {
                onNearestEnforcementChanged(location, enforcement);
            }
        });

        long now = System.currentTimeMillis();
        // lastLocationTime 0 means no fix has arrived since onCreate.
        if (lastLocationTime == 0) { // First location update
            ((FlitsApp)getApplication()).getAnalytics().sendTiming("perf",
                    "DashboardService[TimeToFirstLocation]",
                    now - startTime);
        } else {
            ((FlitsApp)getApplication()).getAnalytics().sendTiming("perf",
                    "DashboardService[TimeBetweenLocations]",
                    now - lastLocationTime);
        }
        lastLocationTime = System.currentTimeMillis();
    }

    /**
     * A null or empty reason stops the service without a toast.
     */
    private void doStopSelf(String reason) {
        // Let them know what's happened
        if (reason != null && reason.length() > 0) {
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }

        // Do the deed
        stopSelf();
    }

    /**
     * All three PendingIntents use request code 0 and flags 0. They stay distinct because their
     * target intents differ.
     */
    @SuppressLint("InlinedApi")
    private void initializeNotification() {
        // Intent to open an activity
        PendingIntent pendingOpenApplication = PendingIntent.getActivity(this,
                0,
                new Intent(this, MainActivity.class),
                0);

        // Intent to submit an enforcement
        PendingIntent pendingSubmit = PendingIntent.getActivity(this,
                0,
                new Intent(this, SubmitActivity.class),
                0);

        // Broadcast intent to cancel this service
        PendingIntent pendingStopService = PendingIntent.getBroadcast(this,
                0,
                new Intent(INTENT_ACTION_STOP_SERVICE),
                0);

        // Build the notification
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.uxdashboard_ic_notification)
                .setContentTitle(getString(R.string.dashboardservice_started))
                .setContentText(getString(R.string.obtaining_location))
                .setOngoing(true)
                .setWhen(0)
                .setContentIntent(pendingOpenApplication)
                .addAction(R.drawable.uxdashboard_action_notif_cancel,
                        getString(R.string.notification_shutdown),
                        pendingStopService)
                .addAction(R.drawable.uxmain_action_submit,
                        getString(R.string.menu_main_submit),
                        pendingSubmit)
            .setPriority(NotificationCompat.PRIORITY_MAX); // Make it stick at the top

        // Display the notification
        displayNotificationFromBuilder();
    }

    /**
     * distanceMeters is in whole meters and ownSpeedKmh in km/h. Nothing is shown once stopping is
     * set.
     */
    private void updateNotification(int distanceMeters, int ownSpeedKmh) {
        if (!stopping) {
            notificationBuilder.setContentTitle(getString(R.string.own_speed) + ": " +
                    ownSpeedKmh + " " + getString(R.string.km_per_hour));
            notificationBuilder.setContentText(getString(R.string.distance_to_speedcam) + ": " +
                    distanceMeters + getString(R.string.meters));

            displayNotificationFromBuilder();
        }
    }

    private void displayNotificationFromBuilder() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .cancel(NOTIFICATION_ID);
    }

    /**
     * 0 means no earlier distance, and the approach check below then counts as getting closer.
     */
    private float lastDistance = 0; // Distance to the nearest enforcement at the previous update

    /**
     * A null nearest (empty index) changes nothing: no alarm, notification or broadcast. An alarm
     * needs three things: being within the notify radius, speed above limit minus SPEED_REDUCTION
     * when that setting is on, and moving closer when that setting is on.
     */
    private void onNearestEnforcementChanged(Location searchLoc, Enforcement nearest) {
        if (nearest != null) {
            // Is the nearest enforcement close enough to generate an alarm?
            float notificationDistance = FlitsApp.Settings.getNotifyRadius(this);
            boolean speedMatters = FlitsApp.Settings.isSpeedRelevant(getApplicationContext());

            // What is the user's current speed?
            long speedKmh = Math.round(FlitsApp.Util.mSecToKmH(searchLoc.getSpeed()));

            // What is the speed limit of the closest enforcement?
            int limitKmh = 1000;

            // Without this branch limitKmh stays 1000, so with the speed setting on, a non-speed
            // enforcement never sounds an alarm. Multiplying by 3.6 converts m/s to km/h: 27.78 *
            // 3.6 rounds to 100.
            if (nearest instanceof SpeedEnforcement) {
                limitKmh = (int) Math.round(((SpeedEnforcement) nearest).getMaxSpeed() * 3.6);
            }

            // How close is the user to the local enforcement?
            float distance = searchLoc.distanceTo(nearest.getLocation());

            // See if we're getting closer if the setting is enabled
            boolean notGettingCloser = distance >= lastDistance && lastDistance != 0;
            // An unchanged distance counts as not getting closer, but the first result
            // (lastDistance 0) always counts as closer.
            boolean considerNearer = FlitsApp.Settings.onlyNotifyWhenMovingTowards(getApplicationContext());
            boolean nearerOrSettingOff = !notGettingCloser || !considerNearer;

            // With a radius of 900 m: below 900 m the alarm is SLOW, below about 600 m MEDIUM, and
            // below about 300 m FAST.
            if (distance < notificationDistance) {
                // && binds tighter than ||, so this passes when the speed setting is off, or when
                // speedKmh exceeds limitKmh - SPEED_REDUCTION.
                if (speedMatters && speedKmh > (limitKmh - FlitsApp.SPEED_REDUCTION) || !speedMatters) {
                    if (nearerOrSettingOff) {
                        DashboardServiceAlarm.Alarm onDistance = DashboardServiceAlarm.Alarm.SLOW;

                        // Alarm speeds up within 2/3 and within 1/3 of the radius
                        if (distance < notificationDistance * 0.66667f) {
                            onDistance = DashboardServiceAlarm.Alarm.MEDIUM;
                        }

                        if (distance < notificationDistance * 0.33333f) {
                            onDistance = DashboardServiceAlarm.Alarm.FAST;
                        }

                        // Make some noise
                        DashboardServiceAlarm.soundAlarm(this, onDistance);
                    }
                }
            }

            // Update the notification
            updateNotification(Math.round(distance), (int) speedKmh);

            // Update distance so we know if we are getting closer to it the next time we get here
            lastDistance = distance;

            // Broadcast too
            binder.publishNearestEnforcementChange(nearest);
        }
    }

    /**
     * Update handler posts next time update calls service to update all fields
     */
    private Runnable updateRequester = new Runnable() {
        // Both requests are sent on each run, and their results may arrive in either order. Each
        // result replaces only its own key in the index.
        @Override
        public void run() {
            // This method runs again every N milliseconds 
            Log.i(LOG_TAG, "Sending update requests for dashboard lists");

            ((FlitsApp)getApplication()).getData().requestLocalEnforcements(
                    new FlitserData.DataListener<LocalEnforcement[]>() {
                @Override
                public void onResultsAvailable(LocalEnforcement[] list) {
                    Log.i(LOG_TAG, "Received local enforcements list");

                    synchronized (index) {
                        index.setList("local", list);
                    }
                }
            });

            ((FlitsApp)getApplication()).getData().requestMobileEnforcements(
                    new FlitserData.DataListener<MobileEnforcement[]>() {
                @Override
                public void onResultsAvailable(MobileEnforcement[] list) {
                    Log.i(LOG_TAG, "Received mobile enforcements list");

                    synchronized (index) {
                        index.setList("mobile", list);
                    }
                }
            });

            // Schedule yourself to run again in UPDATE_TIME milliseconds
            Log.i(LOG_TAG, "Scheduling new update " + UPDATE_TIME +
                    " milliseconds from now");
            // 3600000 * 15 = 54,000,000 ms fits in an int. The repost is removed in onDestroy.
            autoUpdater.postDelayed(this, UPDATE_TIME);
        }
    };
}
