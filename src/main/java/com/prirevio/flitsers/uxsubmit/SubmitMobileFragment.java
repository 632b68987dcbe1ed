/*
 * Collects a mobile enforcement report (road, hectometer, towns between and free text) and queues
 * it to the server. When the view is created it starts GPS updates, and the first fix stops them
 * and asks the server for the nearby road, which pre-fills empty fields. The location indicator
 * shows busy, found or error along the way. Leaving the road or hectometer field with both filled
 * asks the server for the towns around that spot. Network callbacks check getView() because they
 * can arrive after the view is gone.
 */
package com.prirevio.flitsers.uxsubmit;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.prirevio.flitsers.FlitsApp;
import com.prirevio.flitsers.FlitsersNederlandFragment;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.api2.FlitsersNederlandRequest;
import com.prirevio.flitsers.api2.SubmitMobileEnforcementRequest;
import com.prirevio.flitsers.api2.TownsNearLocationRequest;
import com.prirevio.flitsers.api2.TownsNearRoadRequest;
import com.prirevio.flitsers.widgets.LocationIndicator;

public class SubmitMobileFragment extends FlitsersNederlandFragment implements LocationListener {

    private LocationManager locationManager;
    private LocationIndicator locationIndicator;

    private EditText inputRoad, inputHectometer, inputTownsBetween, inputInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_submit_mobile, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationIndicator = (LocationIndicator)v.findViewById(R.id.locationIndicator);
        inputRoad = (EditText)v.findViewById(R.id.inputRoad);
        inputHectometer = (EditText)v.findViewById(R.id.inputHectometer);
        inputTownsBetween = (EditText)v.findViewById(R.id.inputTownsBetween);
        inputInfo = (EditText)v.findViewById(R.id.inputInformation);
        v.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClick();
            }
        });

        // Road and hectometer typed by hand: look up the towns once the user leaves either field
        View.OnFocusChangeListener lookupTowns = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // This reacts only to focus loss, so the lookup runs when a field is left, not on
                // each keystroke, and only once both fields hold text.
                if(!hasFocus && inputRoad.length() > 0 && inputHectometer.length() > 0) requestTownsNearRoad();
            }
        };
        inputRoad.setOnFocusChangeListener(lookupTowns);
        inputHectometer.setOnFocusChangeListener(lookupTowns);

        // A minimum time and distance of 0 ask for every fix, but onLocationChanged unregisters
        // after the first one.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.BUSY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters in case no fix has arrived before the fragment goes away.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing the listener before the lookup means a stream of fixes leads to a single server
        // request.
        locationManager.removeUpdates(this);
        requestTownsNearLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.BUSY);
    }

    @Override
    public void onProviderDisabled(String provider) {
        locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.ERROR);
    }

    // Asks the server for the road near the current location and pre-fills road, hectometer and towns if road and hectometer are still empty
    private void requestTownsNearLocation(Location location) {
        getApplication().getData().addRequestToQueue(new TownsNearLocationRequest(location, new FlitsersNederlandRequest.Listener<TownsNearLocationRequest.TownsAndRoadNear>() {
            @Override
            public void onResponse(TownsNearLocationRequest.TownsAndRoadNear near) {
                // The reply may come after the view is destroyed, and then the fields are left
                // alone.
                if(getView() == null) return;
                locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.FOUND);
                // This fills only when the user has typed neither road nor hectometer, so typed
                // input is kept, and towns are filled only if that field is also empty. Example:
                // towns "A" and "B" give "A - B".
                if(near != null && inputRoad.length() <= 0 && inputHectometer.length() <= 0) {
                    inputRoad.setText(near.road);
                    inputHectometer.setText(near.hmp);
                    if(inputTownsBetween.length() <= 0) inputTownsBetween.setText(near.firstTown + " - " + near.secondTown);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if(getView() != null) locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.ERROR);
            }
        }));
    }

    private void requestTownsNearRoad() {
        getApplication().getData().addRequestToQueue(new TownsNearRoadRequest(inputRoad.getText().toString().trim(), inputHectometer.getText().toString(), new FlitsersNederlandRequest.Listener<TownsNearRoadRequest.TownsNear>() {
            @Override
            public void onResponse(TownsNearRoadRequest.TownsNear towns) {
                // This overwrites the towns field, unlike the location path, which only fills it
                // when it is empty.
                if(getView() != null && towns != null) inputTownsBetween.setText(towns.first + " - " + towns.second);
            }
        }));
    }

    private void onSubmitClick(){
        String road = inputRoad.getText().toString().trim();
        String hmp = inputHectometer.getText().toString().trim();
        // Road and hectometer are required, while towns and information may be empty.
        if(road.length() > 0 && hmp.length() > 0) {
            // The activity closes at once; the request is still queued, and its outcome is
            // reported by a toast from the listener.
            getActivity().finish();

            SubmitMobileEnforcementRequest.MobileSubmitParams mobile = new SubmitMobileEnforcementRequest.MobileSubmitParams();
            mobile.road = road;
            mobile.hmp = FlitsApp.Util.formatHectometer(hmp);
            mobile.townsBetween = inputTownsBetween.getText().toString();
            mobile.information = inputInfo.getText().toString();
            mobile.androidId = getAndroidId();

            toast(R.string.sending);
            getApplication().getData().addRequestToQueue(new SubmitMobileEnforcementRequest(mobile, new FlitsersNederlandRequest.Listener<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                    onMobileFlitserSubmitted(response);
                }
                @Override
                public void onError(VolleyError error) {onMobileFlitserSubmitted(false); }
            }));
        }else toast(R.string.road_hectometer_required);
    }

    private void onMobileFlitserSubmitted(boolean success) {
        toast(success ? R.string.contribute_thanks : R.string.submit_not_saved);
    }
}
