/*
 * Asks the server by POST which two towns surround a given road and hmp position and returns them
 * as a TownsNear. It returns null when either name is absent or empty. The hmp value is normalised
 * once in the constructor, so getParams always sends the sanitised form. Unlike the other replies,
 * this one is read as a JSON object with a tussen key at the top level.
 */
package com.prirevio.flitsers.api2;

import com.android.volley.AuthFailureError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Find the names of the towns from a road and place.
 * null will be returned if there is no result.
 */
public final class TownsNearRoadRequest extends FlitsersNederlandJsonRequest<TownsNearRoadRequest.TownsNear> {

    private String road;
    private String hmp;

    public TownsNearRoadRequest(String roadNumber, String placeHectometer, Listener<TownsNear> listener) {
        super(Method.POST, "/Apps/Api/Android/V2/API.php?command=tussen", listener);

        this.road = roadNumber;
        this.hmp = sanitizeHectometer(placeHectometer);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("wegnummer", road);
        params.put("hmp", hmp);
        return params;
    }

    @Override
    protected TownsNear parseJsonResponse(JSONObject json) {
        TownsNear names = null;

        JSONObject wrapper = json.optJSONObject("tussen");
        if (wrapper != null) {
            String after = wrapper.optString("van", "");
            String before = wrapper.optString("richting", "");
            if (after.length() > 0 && before.length() > 0) {
                names = new TownsNear(after, before);
            }
        }

        return names;
    }

    /** Holds the name of 2 towns */
    public final class TownsNear {
        public String first;
        public String second;

        public TownsNear(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Turns commas into dots and removes spaces, so " 12,3 " becomes "12.3". An empty or
     * non-numeric result such as "abc" is replaced by "-0.1". The argument must not be null, since
     * replaceAll is called on it directly.
     */
    private static String sanitizeHectometer(String hmp) {
        String cpy = hmp.replaceAll(",", ".");
        cpy = cpy.replaceAll(" ", "");
        cpy = cpy.trim();

        if (cpy.length() == 0) {
            cpy = "-0.1";
        }
        try {
            Double.parseDouble(cpy);
        } catch (NumberFormatException nfe) {
            cpy = "-0.1";
        }

        return cpy;
    }

}
