/*
 * Collects a local enforcement report made of town, street and optional information. On a fresh
 * start it asks GPS for updates, keeps the first fix, reverse-geocodes it on a background task and
 * pre-fills town and street. The indicator shows busy, found or error along the way. Location and
 * address are saved with the instance state, so a recreated fragment resumes at the right step.
 * Sending needs a non-empty town and street; it closes the activity and queues a request whose
 * outcome is shown as a toast.
 */
package com.prirevio.flitsers.uxsubmit;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.prirevio.flitsers.FlitsersNederlandFragment;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.api2.FlitsersNederlandRequest;
import com.prirevio.flitsers.api2.SubmitLocalEnforcementRequest;
import com.prirevio.flitsers.widgets.LocationIndicator;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SubmitLocalFragment extends FlitsersNederlandFragment implements LocationListener {

    private LocationManager locationManager;
    private LocationIndicator locationIndicator;

    private EditText inputTown, inputStreet, inputInfo;
    private Location location;
    private Address address;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_submit_local, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setHasOptionsMenu(true);

        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationIndicator = (LocationIndicator)v.findViewById(R.id.locationIndicator);
        inputTown = (EditText)v.findViewById(R.id.inputTown);
        inputStreet = (EditText)v.findViewById(R.id.inputStreet);
        inputInfo = (EditText)v.findViewById(R.id.inputInformation);
        v.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClick();
            }
        });

        if(savedInstanceState == null) {
            // Zero minimum time and distance ask for fixes as soon as possible. onLocationChanged
            // stops the updates after the first fix.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.BUSY);
        }
        else {
            location = savedInstanceState.getParcelable("location");
            address = savedInstanceState.getParcelable("address");

            // This resumes from saved state: with no fix yet it asks GPS again, with a fix but no
            // address it geocodes again, and with both present the lookup is already done.
            if(location == null){
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.BUSY);
            }
            else if(location != null && address == null) startGeocoding();
            else if(location != null && address != null) locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.FOUND);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops updates in case no fix arrived before the fragment was destroyed.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("location", location);
        outState.putParcelable("address", address);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix is used, so updates stop before the lookup starts.
        locationManager.removeUpdates(this);
        this.location = location;
        startGeocoding();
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
        // Switching GPS off shows an error, and switching it back on shows busy again while
        // waiting for a fix.
        locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.ERROR);
    }

    // Looks up the address of the current location and pre-fills town and street if both are still empty
    private void startGeocoding(){
        locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.BUSY);

        final Geocoder geo = new Geocoder(getActivity(), Locale.getDefault());
        new AsyncTask<Void, Void, Address>(){
            @Override
            protected Address doInBackground(Void... voids) {
                try {
                    // Asks for at most one result. An I/O failure or an empty list yields null.
                    List<Address> addrs = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if(addrs.size() > 0)return addrs.get(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Address foundAddress) {
                // A failed lookup still stores an empty Address, so address is non-null afterward
                // and a restored fragment shows found instead of geocoding again. Its town and
                // street then come out as empty strings.
                address = foundAddress == null ? new Address(Locale.getDefault()) : foundAddress;
                if(locationIndicator != null)locationIndicator.setIndicatorState(LocationIndicator.IndicatorState.FOUND);

                String town = address.getLocality() != null ? address.getLocality() : "";
                String street = address.getThoroughfare() != null ? address.getThoroughfare() : "";

                // Pre-fills only when both fields are still empty, so text the user already typed
                // is not overwritten.
                if(inputTown != null && inputStreet != null && inputTown.getText().length() <= 0 && inputStreet.getText().length() <= 0) {
                    inputTown.setText(town);
                    inputStreet.setText(street);
                }
            }
        }.execute();
    }

    private void onSubmitClick(){
        String town = inputTown.getText().toString();
        String street = inputStreet.getText().toString();
        // Town and street are required, while the information field may be empty. For example, a
        // filled town with a blank street shows the town_street_required toast and nothing is
        // sent.
        if(town.length() > 0 && street.length() > 0) {
            getActivity().finish();

            SubmitLocalEnforcementRequest.LocalSubmitParams local = new SubmitLocalEnforcementRequest.LocalSubmitParams();
            local.town = inputTown.getText().toString();
            local.street = inputStreet.getText().toString();
            local.information = inputInfo.getText().toString();
            local.androidId = getAndroidId();

            toast(R.string.sending);
            getApplication().getData().addRequestToQueue(new SubmitLocalEnforcementRequest(local, new FlitsersNederlandRequest.Listener<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                    onLocalFlitserSubmitted(response);
                }
                @Override
                public void onError(VolleyError error) {onLocalFlitserSubmitted(false); }
            }));
        }else toast(R.string.town_street_required);
    }

    private void onLocalFlitserSubmitted(boolean success) {
        // A true result shows the thanks text; a false result or an error shows the not-saved
        // text.
        toast(success ? R.string.contribute_thanks : R.string.submit_not_saved);
    }
}
