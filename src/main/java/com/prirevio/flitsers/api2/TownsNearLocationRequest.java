/*
 * Sends a location's latitude and longitude by POST and turns the server's reply into a road, an
 * hmp and two town names. The reply must be a JSON array, which the base class wraps under the key
 * array, and parseJsonResponse reads its first element. The listener receives null unless that
 * element has a tussen object and a status or Status of true in any letter case.
 */
package com.prirevio.flitsers.api2;

import android.location.Location;

import com.android.volley.AuthFailureError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Find the names of the towns from the provided location.
 * null will be returned if there is no result.
 */
public final class TownsNearLocationRequest extends FlitsersNederlandJsonRequest<TownsNearLocationRequest.TownsAndRoadNear> {

    private Location location;

    public TownsNearLocationRequest(Location l, Listener<TownsAndRoadNear> listener) {
        super(Method.POST, "/Apps/Api/Android/V2/API.php?command=automatisch", listener);
        this.location = l;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>(2);
        // Coordinates are sent as Java's default double text, so 52.0907 becomes "52.0907". The
        // Location given to the constructor must not be null, because it is first read here.
        params.put("latitude", location.getLatitude() + "");
        params.put("longitude", location.getLongitude() + "");
        return params;
    }

    @Override
    protected TownsAndRoadNear parseJsonResponse(JSONObject json) {
        TownsAndRoadNear names = null;

        JSONArray arrayWrapper = json.optJSONArray("array");
        if (arrayWrapper != null) {
            JSONObject resultWrapper = arrayWrapper.optJSONObject(0);
            if (resultWrapper != null) {
                JSONObject tussen = resultWrapper.optJSONObject("tussen");
                if (tussen != null) {
                    // Once tussen exists and status is true, any missing road, hmp, van or
                    // richting value becomes an empty string instead of null, so a non-null result
                    // may still hold blank fields.
                    String road = resultWrapper.optString("wegnummer", "");
                    String hmp = resultWrapper.optString("hmp", "");
                    String twn1 = tussen.optString("van", "");
                    String twn2 = tussen.optString("richting", "");
                    String status = resultWrapper.optString("status", "false");
                    if (status.toLowerCase(Locale.US).equals("true") ||
                            resultWrapper.optString("Status", "false").toLowerCase(Locale.US).equals("true")) {

                        names = new TownsAndRoadNear(road, hmp, twn1, twn2);
                    }
                }
            }
        }

        return names;
    }

    /** Holds the name of 2 towns and a road */
    public final class TownsAndRoadNear {
        public String road;
        public String hmp;
        public String firstTown;
        public String secondTown;

        public TownsAndRoadNear(String road, String hmp, String firstTown, String secondTown) {
            this.road = road;
            this.hmp = hmp;
            this.firstTown = firstTown;
            this.secondTown = secondTown;
        }
    }

}
