/*
 * Fetches the mobile enforcements with a GET request and converts the parsed reply into an array
 * of MobileEnforcement. The JSON object built by the base class is walked through result, flitser
 * and mobiel, and if any of these is absent the listener gets an empty array, never null. A body
 * that is not valid JSON becomes a ParseError and reaches the listener's onError instead.
 */
package com.prirevio.flitsers.api2;

import com.prirevio.flitsers.api2.models.MobileEnforcement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get a list of all mobile enforcements from the server
 */
public final class ListMobileEnforcementsRequest extends FlitsersNederlandJsonRequest<MobileEnforcement[]> {

    private static MobileEnforcement[] createTestResults() {
        MobileEnforcement[] out = new MobileEnforcement[10];
        for (int i = 0; i < out.length; i++) {
            out[i] = MobileEnforcement.createTestEnforcement();
        }
        return out;
    }

    public ListMobileEnforcementsRequest(Listener<MobileEnforcement[]> listener) {
        super(Method.GET, "/Apps/Api/Android/V2/API.php?command=lezen&soort=snelweg", listener);
    }

    @Override
    protected MobileEnforcement[] parseJsonResponse(JSONObject json) {
        MobileEnforcement[] array;

        // parse real results
        JSONObject result = json.optJSONObject("result");
        if (result == null) {
            array = new MobileEnforcement[0];
        } else {
            JSONObject flitser = result.optJSONObject("flitser");
            if (flitser == null) {
                array = new MobileEnforcement[0];
            } else {
                JSONArray mobile = flitser.optJSONArray("mobiel");
                if (mobile == null) {
                    array = new MobileEnforcement[0];
                } else {
                    // optJSONObject returns null for entries that are not objects, so they are
                    // dropped; a reply of three items where one is a string yields an array of
                    // two.
                    ArrayList<MobileEnforcement> mobileEnforcements = new ArrayList<MobileEnforcement>();
                    for (int i = 0; i < mobile.length(); i++) {
                        JSONObject tmp = mobile.optJSONObject(i);
                        if (tmp != null) {
                            mobileEnforcements.add(MobileEnforcement.fromApiJson(tmp));
                        }
                    }
                    array = mobileEnforcements.toArray(new MobileEnforcement[mobileEnforcements.size()]);
                }
            }
        }

        return array;
    }

}
