/*
 * Posts a new local enforcement report built from a LocalSubmitParams and returns whether the
 * server accepted it. The caller fills the public fields of LocalSubmitParams before constructing
 * the request, and getParams reads them when Volley builds the POST body. The reply is read from
 * the array wrapper that the base class creates for array responses.
 */
package com.prirevio.flitsers.api2;

import com.android.volley.AuthFailureError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Submit a new enforcement
 */
public final class SubmitLocalEnforcementRequest extends FlitsersNederlandJsonRequest<Boolean> {

    private LocalSubmitParams submission;

    public SubmitLocalEnforcementRequest(LocalSubmitParams params, Listener<Boolean> listener) {
        super(Method.POST, "/Apps/Api/Android/V2/API.php?command=aanmelden&soort=lokaal", listener);
        this.submission = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>(4);

        // Null fields are left out of the form rather than sent as empty values, so a submission
        // with only town and street set posts just those two keys.
        if (submission.town != null)
            params.put("dorpnaam", submission.town);
        if (submission.street != null)
            params.put("straatnaam", submission.street);
        if (submission.information != null)
            params.put("information", submission.information);
        if (submission.androidId != null)
            params.put("telid", submission.androidId);

        return params;
    }

    @Override
    protected Boolean parseJsonResponse(JSONObject json) {
        Boolean status;

        // Missing wrappers are replaced with empty ones so a single status check covers every
        // case. With no array or no first element, the check sees the default "false" and returns
        // false.
        JSONArray arrWrap = json.optJSONArray("array");
        if (arrWrap == null) {
            arrWrap = new JSONArray();
        }
        JSONObject resultObj = arrWrap.optJSONObject(0);
        if (resultObj == null) {
            resultObj = new JSONObject();
        }

        if (resultObj.optString("status", "false").toLowerCase(Locale.US).equals("true") ||
                resultObj.optString("Status", "false").toLowerCase(Locale.US).equals("true")) {

            status = true;
        } else {
            status = false;
        }

        return status;
    }

    public static final class LocalSubmitParams {
        public String town;
        public String street;
        public String information;
        public String androidId;
    }

}
