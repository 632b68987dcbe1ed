/*
 * Posts a confirm or report vote for one local enforcement and reduces the reply to a Boolean
 * success flag. The Rating chosen at construction selects the command in the URL, and getParams
 * supplies the enforcement id and the device id as the form body. The server's reply is expected
 * to be a JSON array, which the base class wraps under the key array before parseJsonResponse
 * reads it.
 */
package com.prirevio.flitsers.api2;

import com.android.volley.AuthFailureError;
import com.prirevio.flitsers.api2.models.LocalEnforcement;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Confirm or signoff a enforcement
 */
public final class RateLocalEnforcementRequest extends FlitsersNederlandJsonRequest<Boolean> {

    private LocalEnforcement enforcement;
    private String androidId;

    public RateLocalEnforcementRequest(LocalEnforcement localEnforcement, Rating rating, String androidId, Listener<Boolean> listener) {
        super(Method.POST, "/Apps/Api/Android/V2/API.php?command=" + rating.urlCommand + "&soort=lokaal", listener);

        this.enforcement = localEnforcement;
        this.androidId = androidId;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("id", enforcement.getApiId());
        params.put("telid", androidId);
        return params;
    }

    @Override
    protected Boolean parseJsonResponse(JSONObject json) {
        Boolean status;

        JSONArray rootArray = json.optJSONArray("array");
        if (rootArray == null) {
            status = false;
        } else {
            // Only the first element is checked. Its status or Status value counts as success when
            // it equals true in any letter case, so "TRUE" gives true and "1" gives false.
            JSONObject data = rootArray.optJSONObject(0);
            if (data == null) {
                status = false;
            } else {
                if (data.optString("status", "false").toLowerCase(Locale.US).equals("true") ||
                        data.optString("Status", "false").toLowerCase(Locale.US).equals("true")) {

                    status = true;
                } else {
                    status = false;
                }
            }
        }

        return status;
    }

    public static enum Rating {
        CONFIRM("bevestigen"),
        REPORT("afmelden");

        private String urlCommand;

        private Rating(String urlCommand) {
            this.urlCommand = urlCommand;
        }
    }

}
