/*
 * Posts a new mobile enforcement report from a MobileSubmitParams and reports whether the server
 * accepted it. The public fields of MobileSubmitParams must be set before the request runs,
 * because getParams reads them only when the POST body is built. The reply is expected as a JSON
 * array whose first element carries the status flag, and a body that fails to parse reaches the
 * listener's onError.
 */
package com.prirevio.flitsers.api2;

import com.android.volley.AuthFailureError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Submit a mobile enforcement
 */
public final class SubmitMobileEnforcementRequest extends FlitsersNederlandJsonRequest<Boolean> {

    private MobileSubmitParams submission;

    public SubmitMobileEnforcementRequest(MobileSubmitParams p, Listener<Boolean> listener) {
        super(Method.POST, "/Apps/Api/Android/V2/API.php?command=aanmelden&soort=snelweg", listener);
        this.submission = p;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>(5);

        if (submission.road != null)
            params.put("wegnummer", submission.road);
        // Every comma in hmp becomes a dot, so "12,3" is sent as "12.3"; other characters pass
        // through unchanged. As with the other fields, a null value is left out of the form.
        if (submission.hmp != null)
            params.put("hmp", submission.hmp.replace(',', '.'));
        if (submission.townsBetween != null)
            params.put("tussen", submission.townsBetween);
        if (submission.information != null)
            params.put("informatie", submission.information);
        if (submission.androidId != null)
            params.put("telid", submission.androidId);

        return params;
    }

    @Override
    protected Boolean parseJsonResponse(JSONObject json) {
        Boolean status;

        // An absent array or first element is swapped for an empty one. This leaves both status
        // lookups at their default, so the result is false.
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

    public static final class MobileSubmitParams {
        public String road;
        public String hmp;
        public String townsBetween;
        public String information;
        public String androidId;
    }

}
