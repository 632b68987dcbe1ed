/*
 * Fetches the local enforcements with a GET request and turns the parsed reply into an array of
 * LocalEnforcement. The base class decodes the body and passes the JSON object here, and the
 * result reaches the listener's onResponse and then doAfterwards. If any level of the expected
 * result, flitser, lokaal nesting is missing, the listener gets an empty array rather than null.
 */
package com.prirevio.flitsers.api2;

import com.prirevio.flitsers.api2.models.LocalEnforcement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get a list of all local enforcements from the server
 */
public final class ListLocalEnforcementsRequest extends FlitsersNederlandJsonRequest<LocalEnforcement[]> {

    public ListLocalEnforcementsRequest(Listener<LocalEnforcement[]> listener) {
        super(Method.GET, "/Apps/Api/Android/V2/API.php?command=lezen&soort=lokaal", listener);
    }

    @Override
    protected LocalEnforcement[] parseJsonResponse(JSONObject json) {
        LocalEnforcement[] array;

        JSONObject result = json.optJSONObject("result");
        if (result == null) {
            array = new LocalEnforcement[0];
        } else {
            JSONObject flitser = result.optJSONObject("flitser");
            if (flitser == null) {
                array = new LocalEnforcement[0];
            } else {
                JSONArray mobile = flitser.optJSONArray("lokaal");
                if (mobile == null) {
                    array = new LocalEnforcement[0];
                } else {
                    // Entries that are not JSON objects are skipped, so the result can be shorter
                    // than the server array; for example [{...}, 5, {...}] gives two items.
                    ArrayList<LocalEnforcement> localEnforcements = new ArrayList<LocalEnforcement>();
                    for (int i = 0; i < mobile.length(); i++) {
                        JSONObject tmp = mobile.optJSONObject(i);
                        if (tmp != null) {
                            localEnforcements.add(LocalEnforcement.fromApiJson(tmp));
                        }
                    }
                    array = localEnforcements.toArray(new LocalEnforcement[localEnforcements.size()]);
                }
            }
        }

        return array;
    }
}
