package com.prirevio.flitsers.api2;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for all flitsersnederland.nl requests
 *
 * @param <T> The response type
 */
public abstract class FlitsersNederlandRequest<T> extends Request<T> {

    /**
     * The base URL can be overridden with the flitsers.baseUrl system property. urlPart is
     * appended unchanged, so it must start with "/".
     */
    private static final String BASE_URL = System.getProperty("flitsers.baseUrl", "https://www.flitsersnederland.nl");
    private Listener<T> listener;

    public FlitsersNederlandRequest(int method, String urlPart, final Listener<T> listener) {
        // The error path calls onError and then doAfterwards, mirroring deliverResponse, so
        // doAfterwards runs after either outcome.
        super(method, BASE_URL + urlPart, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
                listener.doAfterwards();
            }
        });

        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>(1);
        headers.put("User-Agent", "FlitsControle/1.8 (Android)");
        return headers;
    }

    @Override
    protected final void deliverResponse(T response) {
        listener.onResponse(response);
        listener.doAfterwards();
    }


    /**
     * All callbacks are no-ops by default, so callers override only the ones they need.
     */
    public static abstract class Listener<T> {

        /**
         * Called with the parsed response
         *
         * @param r The parsed response
         */
        public void onResponse(T r) {
        }

        /**
         * Called when the request failed
         *
         * @param e The error
         */
        public void onError(VolleyError e) {
        }

        /**
         * Will be executed when processing/waiting is finished
         */
        public void doAfterwards() {
        }

    }
}
