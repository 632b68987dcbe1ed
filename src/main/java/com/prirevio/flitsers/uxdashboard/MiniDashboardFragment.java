/*
 * Shows own speed and the name and distance of the nearest enforcement reported by
 * DashboardService. It binds with flag 0, so it never starts the service itself. It also listens
 * for the service's started and stopping broadcasts to bind, unbind, and show or hide the panel.
 * Once connected, it registers an events listener on the DashboardBinder. Location updates store
 * the latest location, and nearest-enforcement updates use it to compute the distance shown.
 */
package com.prirevio.flitsers.uxdashboard;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirevio.flitsers.FlitsApp;
import com.prirevio.flitsers.FlitsersNederlandFragment;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.nlib.Enforcement;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Mini-dashboard showing the state of the dashboard service
 */
public class MiniDashboardFragment extends FlitsersNederlandFragment {

    /**
     * Displays own speed
     */
    private TextView mTextSpeed;

    /**
     * Displays nearest enforcement name
     */
    private TextView mTextTitle;

    /**
     * Displays distance integer
     */
    private TextView mTextDistance;

    /**
     * Displays distance progress indicator
     */
    private ProgressBar mProgressDistance;

    /**
     * Rounds to whole numbers
     */
    private NumberFormat FORMAT_WHOLE_NUMBER = new DecimalFormat("0");

    /**
     * Minidashboard frame
     */
    private View mLayoutMiniDashboard;

    /**
     * Listener for updates about location and nearest cams from the DashboardService
     */
    private DashboardBinder.DashboardEventsListener mDashboardEvents = new DashboardBinder.DashboardEventsListener() {
        // Null until the first location arrives; distance is then reported as -1.
        private Location lastLocation;

        @Override
        public void onLocationChanged(Location loc) {
            // m/s × 3.6 gives km/h; e.g. 10 m/s shows 36.
            mTextSpeed.setText(FORMAT_WHOLE_NUMBER.format(Math.round(loc.getSpeed() * 3.6)));
            lastLocation = loc;
        }

        @Override
        public void onNearestChanged(Enforcement item) {
            mTextTitle.setText(item.getName());
            // -1 marks an unknown distance, which displayDistance shows as 0 with an empty bar.
            displayDistance(lastLocation != null ? lastLocation.distanceTo(item.getLocation()) : -1);
        }
    };

    private BroadcastReceiver mServiceStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive while the fragment has no view, so the panel is only
            // touched when one exists.
            if (getView() != null) mLayoutMiniDashboard.setVisibility(View.VISIBLE);
            // Skipped when already bound, so a repeated started broadcast does not bind twice.
            if (!bound) bound = getActivity().bindService(new Intent(getActivity(), DashboardService.class), mServiceConnection, 0);
        }
    };

    private BroadcastReceiver mServiceStoppingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unbinds first, then clears the flag, so onDestroy does not unbind a second time.
            if (bound) getActivity().unbindService(mServiceConnection);
            bound = false;
            if (getView() != null) mLayoutMiniDashboard.setVisibility(View.GONE);
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mLayoutMiniDashboard != null) mLayoutMiniDashboard.setVisibility(View.GONE);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a DashboardBinder is used; any other binder is ignored and the panel stays as
            // it is.
            if (service instanceof DashboardBinder) {
                if (mLayoutMiniDashboard != null) mLayoutMiniDashboard.setVisibility(View.VISIBLE);

                mDashboardBinder = (DashboardBinder) service;
                mDashboardBinder.registerListener(mDashboardEvents);
            }
        }
    };

    private boolean bound;

    private DashboardBinder mDashboardBinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_dashboard_mini, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLayoutMiniDashboard = view.findViewById(R.id.layout_mini_dashboard_inner);

        // Restores the visibility saved in onSaveInstanceState; otherwise the panel stays hidden
        // until the service connects.
        if (savedInstanceState != null) mLayoutMiniDashboard.setVisibility(savedInstanceState.getInt("layoutVisibility", View.GONE));
        else mLayoutMiniDashboard.setVisibility(View.GONE);

        mTextSpeed = (TextView) view.findViewById(R.id.text_speed);
        mTextTitle = (TextView) view.findViewById(R.id.text_nearest_title);
        mTextDistance = (TextView) view.findViewById(R.id.text_distance);
        mProgressDistance = (ProgressBar) view.findViewById(R.id.progress_distance);

        getActivity().registerReceiver(mServiceStartedReceiver,
                new IntentFilter(DashboardService.INTENT_ACTION_STARTED));

        getActivity().registerReceiver(mServiceStoppingReceiver,
                new IntentFilter(DashboardService.INTENT_ACTION_STOPPING));

        // With flag 0, the connection is made only once the service is running, whether it was
        // started before or after this call.
        bound = getActivity().bindService(new Intent(getActivity(), DashboardService.class),
                mServiceConnection, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("layoutVisibility", mLayoutMiniDashboard.getVisibility());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove broadcast receivers
        getActivity().unregisterReceiver(mServiceStartedReceiver);
        getActivity().unregisterReceiver(mServiceStoppingReceiver);

        // Detaches the events listener registered in onServiceConnected before unbinding.
        if (mDashboardBinder != null) mDashboardBinder.removeListener(mDashboardEvents);
        if (bound) getActivity().unbindService(mServiceConnection);
    }

    /**
     * The bar fills as the enforcement gets closer; e.g. with a 500 m radius, 200 m shows "200"
     * and progress 300 of 500. At 600 m, or with the unknown -1, progress is 0.
     */
    private void displayDistance(float distance) {
        float maxDistance = FlitsApp.Settings.getNotifyRadius(getActivity());

        // Negative distances, i.e. unknown, are shown as 0.
        mTextDistance.setText(FORMAT_WHOLE_NUMBER.format(distance > 0 ? distance : 0));

        mProgressDistance.setMax(FlitsApp.Settings.getNotifyRadius(getActivity()));

        if (distance > maxDistance || distance < 0) {
            mProgressDistance.setProgress(0);
        } else {
            mProgressDistance.setProgress(Math.round(maxDistance - distance));
        }
    }
}
