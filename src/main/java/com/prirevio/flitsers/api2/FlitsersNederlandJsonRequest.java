package com.prirevio.flitsers.api2;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonRequest which parses a json response
 *
 * @param <T> The type to parse to
 */
public abstract class FlitsersNederlandJsonRequest<T> extends FlitsersNederlandRequest<T> {

    public FlitsersNederlandJsonRequest(int method, String urlPart, Listener<T> listener) {
        super(method, urlPart, listener);
    }

    /**
     * Parses the json from the response and calls {@link #parseJsonResponse(JSONObject)}
     *
     * @param response The network response
     * @return The response from the Flitsers Nederland server
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> ret;

        try {
            // The charset comes from the Content-Type header, with Volley's default used when the
            // header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache headers are passed on so Volley can cache the parsed result according to
            // the server's headers.
            ret = Response.success(parseJsonResponse(parseJson(jsonString)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException uee) {
            ret = Response.error(new ParseError(uee));
        } catch (JSONException jsone) {
            ret = Response.error(new ParseError(jsone));
        }

        return ret;
    }

    /**
     * Top-level JSON arrays are wrapped as {"array": [...]} so every subclass receives a
     * JSONObject. The rating, submit and location parsers read that "array" key. Text that is
     * neither an object nor an array throws again here and becomes a ParseError.
     */
    private JSONObject parseJson(String jsonString) throws JSONException {
        JSONObject jsono;

        try {
            jsono = new JSONObject(jsonString);
        } catch (JSONException e) {
            // server response was an array
            jsono = new JSONObject();
            jsono.put("array", new JSONArray(jsonString));
        }

        return jsono;
    }

    /**
     * Parse the json object to the server result
     *
     * @param jsonResponse The json response object
     * @return The server response
     */
    protected abstract T parseJsonResponse(JSONObject jsonResponse);

}
