/*
 * Shows a live driving dashboard: the current GPS speed, a card for the nearest enforcement with
 * its distance and a compass arrow pointing toward it, and buttons that start or stop
 * DashboardService and toggle mute and night mode. The fragment binds to DashboardService with no
 * flags, so a connection only forms while the service is running, and the started/stopping
 * broadcasts drive binding and unbinding. Once connected, the binder pushes location and
 * nearest-enforcement callbacks into lastLocation and nearestEnforcement. The sensor path reads
 * those fields to turn the accelerometer and magnetometer readings into a rotation for the compass
 * image. Broadcast receivers and the binding live from onCreate to onDestroy, while the sensor and
 * preference listeners live from onResume to onPause.
 */
package com.prirevio.flitsers.uxdashboard;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirevio.flitsers.FlitsApp;
import com.prirevio.flitsers.FlitsersNederlandFragment;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.nlib.Enforcement;
import com.prirevio.flitsers.nlib.SpeedEnforcement;
import com.prirevio.flitsers.widgets.LocationIndicator;
import com.nineoldandroids.animation.ObjectAnimator;

public class DashboardFragment extends FlitsersNederlandFragment implements SensorEventListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private LocationIndicator locationIndicator;
    private TextView textStatusGPS;
    private TextView textCurrentSpeedKMH;
    private Location lastLocation;
    /**
     * True only when bindService reported success; it stops a second bind and guards unbindService
     * against a connection that was never made.
     */
    private boolean bound = false;
    private DashboardBinder dashboardBinder;
    private TextView mTextTitle;
    private TextView mTextSubtitle;
    private ImageView mCompass;
    private TextView mTextMaxSpeed;
    private ProgressBar mBarDistance;
    private TextView mTextDistance;
    /**
     * Null until the first onNearestChanged; until then, and until a location arrives,
     * onAzimuthAvailable does nothing.
     */
    private Enforcement nearestEnforcement;
    private View mCardFlitser;

    public DashboardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.uxdashboard_frg_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textCurrentSpeedKMH = (TextView) view.findViewById(R.id.textCurrentSpeedKMH);
        locationIndicator = (LocationIndicator) view.findViewById(R.id.locationIndicator);
        textStatusGPS = (TextView) view.findViewById(R.id.textStatusGPS);

        mTextTitle = (TextView) view.findViewById(R.id.text_uxdashboard_cards_flitser_title);
        mTextSubtitle = (TextView) view.findViewById(R.id.text_uxdashboard_cards_flitser_subtitle);
        mCompass = (ImageView) view.findViewById(R.id.img_uxdashboard_cards_flitser_speedsigncompass);
        mTextMaxSpeed = (TextView) view.findViewById(R.id.text_uxdashboard_cards_flitser_maxspeed);
        mTextDistance = (TextView) view.findViewById(R.id.text_uxdashboard_cards_flitser_distance);
        mBarDistance = (ProgressBar) view.findViewById(R.id.bar_uxdashboard_cards_flitser_distance);
        mCardFlitser = view.findViewById(R.id.container_uxdashboard_cards_flitser);
        // The enforcement card stays hidden until displayServiceConnected shows it.
        mCardFlitser.setVisibility(View.GONE);

        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // This works here because getView() already returns the inflated view by the time
        // onViewCreated runs.
        initializeServiceToggleButtons();

        // getDefaultSensor returns null on devices lacking that sensor; onResume checks both
        // before registering.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onResume so service start/stop is tracked even while
        // paused; both are unregistered in onDestroy.
        getActivity().registerReceiver(serviceStartedReceiver,
                new IntentFilter(DashboardService.INTENT_ACTION_STARTED));
        getActivity().registerReceiver(serviceStoppingReceiver,
                new IntentFilter(DashboardService.INTENT_ACTION_STOPPING));
        // Because the bind flags are 0, this only connects if the service is already running or is
        // started later.
        bindToService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(serviceStartedReceiver);
        getActivity().unregisterReceiver(serviceStoppingReceiver);
        // Detach the callbacks first so the binder stops calling into a destroyed fragment.
        if (dashboardBinder != null) dashboardBinder.removeListener(dashboardEvents);
        unbindFromService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The compass runs only when both sensors exist and the compass setting allows it.
        if (mAccelerometer != null && mMagnetometer != null && FlitsApp.Settings.isCompassAllowed(getActivity())) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
        } else {
            // Clearing the cached readings means that, once the compass is enabled again, a fresh
            // reading from each sensor is needed before an azimuth is computed.
            mLatestMagnetometer = null;
            mLatestAccelerometer = null;
        }

        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        refreshMuteButton();
        refreshNightModeButton();
        // Put the arrow back at its default angle until new sensor data arrives.
        resetCompass();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.pref_mute))) {
            refreshMuteButton();
        } else if (key.equals(getString(R.string.pref_nightmode))) {
            // Night mode is applied by recreating the hosting activity so the whole UI is rebuilt
            // under the new setting.
            recreateActivity();
        }
    }

    private DashboardBinder.DashboardEventsListener dashboardEvents = new DashboardBinder.DashboardEventsListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            displayGpsState(LocationIndicator.IndicatorState.FOUND);
            displaySpeed(location.getSpeed());

        }

        @Override
        public void onNearestChanged(Enforcement nearest) {
            nearestEnforcement = nearest;

            // Distance needs a known position; without one the distance bar keeps its previous
            // value.
            if (lastLocation != null) {
                displayDistance(lastLocation.distanceTo(nearest.getLocation()));
            }

            displayNearest(nearest);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost unexpectedly; a deliberate stop is handled
            // by serviceStoppingReceiver.
            displayServiceDisconnected();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binders of any other type are ignored, leaving the dashboard in its disconnected
            // state.
            if (service instanceof DashboardBinder) {
                dashboardBinder = (DashboardBinder) service;
                dashboardBinder.registerListener(dashboardEvents);
                displayServiceConnected();
            }
        }
    };

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private float[] mLatestAccelerometer;
    private float[] mLatestMagnetometer;
    private long lastSensorChange;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Events arriving within 150 ms of the last accepted one are dropped, shared across both
        // sensors: accelerometer at 0 ms is accepted, magnetometer at 100 ms is dropped,
        // magnetometer at 160 ms is accepted.
        if (System.currentTimeMillis() - lastSensorChange < 150) return;
        lastSensorChange = System.currentTimeMillis();

        if (sensorEvent.sensor == mAccelerometer) {
            // The framework may reuse SensorEvent objects, so the values are copied before being
            // kept.
            mLatestAccelerometer = new float[sensorEvent.values.length];
            System.arraycopy(sensorEvent.values, 0, mLatestAccelerometer, 0, sensorEvent.values.length);
        } else if (sensorEvent.sensor == mMagnetometer) {
            mLatestMagnetometer = new float[sensorEvent.values.length];
            System.arraycopy(sensorEvent.values, 0, mLatestMagnetometer, 0, sensorEvent.values.length);
        }

        // An azimuth needs one reading from each sensor; getActivity() is null once the fragment
        // is detached.
        if (mLatestAccelerometer == null || mLatestMagnetometer == null || getActivity() == null) return;

        float[] rotation = new float[9];
        float[] remapped = new float[9];
        float[] orientation = new float[3];

        // The rotation matrix is remapped for the screen orientation so that the azimuth describes
        // where the top of the screen points.
        int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // getRotationMatrix returns false when the readings cannot give an orientation (for
        // example in free fall); the compass is then left unchanged.
        boolean success = SensorManager.getRotationMatrix(rotation, null, mLatestAccelerometer, mLatestMagnetometer);

        if (success) {
            if (displayRotation == Surface.ROTATION_0)
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Y, remapped);
            else if (displayRotation == Surface.ROTATION_90)
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);
            else if (displayRotation == Surface.ROTATION_180)
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remapped);
            else if (displayRotation == Surface.ROTATION_270)
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, remapped);

            // orientation[0] is the azimuth in radians from magnetic north, in -π..π, so the value
            // in degrees falls in -180..180.
            SensorManager.getOrientation(remapped, orientation);
            double azimuth = Math.toDegrees(orientation[0]);
            onAzimuthAvailable(azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private BroadcastReceiver serviceStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bindToService();
        }
    };

    private BroadcastReceiver serviceStoppingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayServiceDisconnected();
            unbindFromService();
        }
    };

    private void bindToService() {
        if (!bound) {
            bound = getActivity().bindService(new Intent(getActivity(),
                    DashboardService.class), serviceConnection, 0);
        }
    }

    /**
     * The flag is reset even when no binding existed, so a later bindToService can try again.
     */
    private void unbindFromService() {
        if (bound) {
            getActivity().unbindService(serviceConnection);
        }
        bound = false;
    }

    private void displaySpeed(float mSec) {
        // The km/h value is rounded to a whole number and shown without units.
        textCurrentSpeedKMH.setText("" + (int) Math.round(FlitsApp.Util.mSecToKmH(mSec)));
    }

    private void displayGpsState(LocationIndicator.IndicatorState state) {
        locationIndicator.setIndicatorState(state);
        // BUSY and FOUND both show "on"; every other state shows "off".
        if (state.equals(LocationIndicator.IndicatorState.BUSY)
                || state.equals(LocationIndicator.IndicatorState.FOUND))
            textStatusGPS.setText(R.string.on);
        else
            textStatusGPS.setText(R.string.off);
    }

    private void displayNearest(Enforcement enforcement) {
        // The view is null after onDestroyView, while the binder may still deliver callbacks.
        if (getView() == null) return;
        int maxSpeed = -1;
        if (enforcement instanceof SpeedEnforcement)
            maxSpeed = (int) Math.round(3.6 * ((SpeedEnforcement) enforcement).getMaxSpeed());

        mTextTitle.setText(enforcement.getName());
        mTextSubtitle.setText(enforcement.getShortDescription());
        // Non-speed enforcements, and limits that round to 0 or less, show a question mark instead
        // of a number.
        mTextMaxSpeed.setText(String.valueOf(maxSpeed > 0 ? maxSpeed : getString(R.string.question_mark)));
    }

    private void displayDistance(float distanceM) {
        float notifyRadius = FlitsApp.Settings.getNotifyRadius(getActivity());
        // Beyond 10 km the text is blank; otherwise it is rounded metres, e.g. 523.4 becomes "523
        // m".
        mTextDistance.setText(
                distanceM > 10000 ? "" : (String.valueOf(Math.round(distanceM)) + " m")
        );

        // The bar fills as the enforcement gets closer: with a radius of 500 and a distance of
        // 200, progress is 300 of 500; at 600 m it is 0.
        mBarDistance.setMax(Math.round(notifyRadius));
        if (distanceM > notifyRadius) {
            mBarDistance.setProgress(0);
        } else {
            mBarDistance.setProgress(Math.round(notifyRadius - distanceM));
        }
    }

    private void resetCompass() {
        // A zero-duration animator simply sets the rotation to 180 degrees at once.
        ObjectAnimator.ofFloat(mCompass, "rotation", 0f, 180f)
                .setDuration(0).start();
    }

    private void onAzimuthAvailable(double azimuthDegSN) {
        if (nearestEnforcement == null || lastLocation == null) return;
        // The declination at the current position and time converts the magnetic azimuth to true
        // north, matching bearingTo.
        GeomagneticField geoField = new GeomagneticField(
                (float) lastLocation.getLatitude(),
                (float) lastLocation.getLongitude(),
                (float) lastLocation.getAltitude(),
                System.currentTimeMillis()
        );

        // The arrow is rotated by the bearing minus the heading: with the screen facing 90° and
        // the enforcement at 135°, the rotation is 45°, i.e. 45° clockwise from the screen top.
        double reportedDeg = azimuthDegSN + geoField.getDeclination();
        float movementDeg = lastLocation.bearingTo(nearestEnforcement.getLocation());

        ObjectAnimator.ofFloat(mCompass, "rotation", 0f, -(float) (reportedDeg - movementDeg))
                .setDuration(0).start();
    }

    private void displayServiceConnected() {
        // BUSY until the first location callback switches the indicator to FOUND.
        displayGpsState(LocationIndicator.IndicatorState.BUSY);
        if (getView() != null) {
            getView().findViewById(R.id.uxdashboard_btn_disable).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.uxdashboard_btn_enable).setVisibility(View.GONE);
            mCardFlitser.setVisibility(View.VISIBLE);
        }
    }

    private void displayServiceDisconnected() {
        displayGpsState(LocationIndicator.IndicatorState.IDLE);
        // Clear the last shown speed so no stale value stays on screen.
        displaySpeed(0);
        if (getView() != null) {
            getView().findViewById(R.id.uxdashboard_btn_disable).setVisibility(View.GONE);
            getView().findViewById(R.id.uxdashboard_btn_enable).setVisibility(View.VISIBLE);
            mCardFlitser.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    private void recreateActivity() {
        // Activity.recreate() exists from API 11; older devices finish the activity and start the
        // same class again from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().recreate();
        } else {
            Context ctx = getActivity().getApplicationContext();
            @SuppressWarnings("rawtypes")
            Class targetActivity = getActivity().getClass();
            getActivity().finish();

            Intent intent = new Intent(ctx, targetActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    private void refreshNightModeButton() {
        // Assumes the view exists, which holds when called from onResume.
        ImageButton btnNightMode = (ImageButton) getView().findViewById(R.id.uxdashboard_imgbtn_nightmode);
        // The click only flips the setting; the visible change depends on the preference listener
        // registered in onResume.
        btnNightMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlitsApp.Settings.setNightMode(!FlitsApp.Settings.isNightMode());
            }
        });
        boolean nightMode = FlitsApp.Settings.isNightMode();
        btnNightMode.setImageResource(nightMode ? R.drawable.uxdashboard_ic_nightmode_on :
                R.drawable.uxdashboard_ic_nightmode_off);
    }

    private void refreshMuteButton() {
        ImageButton btnMute = (ImageButton) getView().findViewById(R.id.uxdashboard_imgbtn_sound);
        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only flips the stored flag; the icon is updated when
                // onSharedPreferenceChanged sees the mute key.
                FlitsApp.Settings.setMuted(v.getContext(), !FlitsApp.Settings.isMuted(v.getContext()));
            }
        });

        if (FlitsApp.Settings.isMuted(getActivity())) {
            btnMute.setImageResource(R.drawable.uxdashboard_ic_sound_off);
        } else {
            btnMute.setImageResource(R.drawable.uxdashboard_ic_sound_on);
        }
    }

    private void initializeServiceToggleButtons() {

        View btnEnable = getView().findViewById(R.id.uxdashboard_btn_enable);
        btnEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is started explicitly because the binding alone (flags 0) would not
                // create it; the bound flag stops the started broadcast from binding a second
                // time.
                getActivity().startService(new Intent(getActivity(), DashboardService.class));
                bindToService();
            }
        });

        View btnDisable = getView().findViewById(R.id.uxdashboard_btn_disable);
        btnDisable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment unbinds first, then stops the service.
                unbindFromService();
                getActivity().stopService(new Intent(getActivity(), DashboardService.class));
            }
        });
        // Disable stays hidden until displayServiceConnected swaps the two buttons.
        btnDisable.setVisibility(View.GONE);
    }
}
