/*
 * Feeds raw JSON bodies straight into each request class's parseNetworkResponse and checks what
 * comes out, with no network or server involved. The parse helper wraps a body as a Volley
 * NetworkResponse and returns the parsed result. The tests cover status answers of the submit and
 * rate requests, list answers of mobile and local enforcements, and town lookups by road or by
 * location. Each test also checks what partial or malformed answers turn into.
 */
package com.prirevio.flitsers.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.android.volley.NetworkResponse;
import com.prirevio.flitsers.api2.models.LocalEnforcement;
import com.prirevio.flitsers.api2.models.MobileEnforcement;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the request classes read the server's answers, as Volley hands them the response body */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswersTest {

    /**
     * A listener that overrides nothing: no response is ever delivered here, so the requests only
     * need some listener to be constructed.
     */
    private static final FlitsersNederlandRequest.Listener<Boolean> NONE = new FlitsersNederlandRequest.Listener<Boolean>() { };

    /**
     * Bypasses the request queue. The body is encoded as UTF-8 and the header declares the same
     * charset, so the request decodes exactly this text; .result is the value of the returned
     * Volley Response.
     */
    private static <T> T parse(FlitsersNederlandJsonRequest<T> request, String body) {
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"))).result;
    }

    @Test
    public void statusAnswersOfSubmitAndRate() {
        // The submit parameters are left at their defaults because only the reading of the answer
        // is under test.
        SubmitMobileEnforcementRequest submit = new SubmitMobileEnforcementRequest(new SubmitMobileEnforcementRequest.MobileSubmitParams(), NONE);
        // An accepted answer is an array whose first object has status "true". The next assertion
        // shows that the case of the key and of the value does not matter.
        assertEquals(true, parse(submit, "[{\"status\":\"true\"}]"));
        assertEquals(true, parse(submit, "[{\"Status\":\"TRUE\"}]"));
        assertEquals(false, parse(submit, "[{\"status\":\"false\"}]"));
        // A bare object, even one with status true, and an empty array both read as false rather
        // than failing.
        assertEquals(false, parse(submit, "{\"status\":\"true\"}"));
        assertEquals(false, parse(submit, "[]"));

        // The rate request reads a capitalised Status the same way as the submit request. An array
        // of a plain string, or an object without status, gives false.
        RateLocalEnforcementRequest rate = new RateLocalEnforcementRequest(null, RateLocalEnforcementRequest.Rating.CONFIRM, "id", NONE);
        assertEquals(true, parse(rate, "[{\"Status\":\"true\"}]"));
        assertEquals(false, parse(rate, "[\"true\"]"));
        assertEquals(false, parse(rate, "{}"));
    }

    @Test
    public void listAnswersWithoutTheirWrappersAreEmpty() {
        // Items sit under result.flitser.mobiel. Each missing level gives an empty array rather
        // than null or an error.
        ListMobileEnforcementsRequest mobile = new ListMobileEnforcementsRequest(null);
        assertEquals(0, parse(mobile, "{}").length);
        assertEquals(0, parse(mobile, "{\"result\":{}}").length);
        // A lokaal list is not read by the mobile request.
        assertEquals(0, parse(mobile, "{\"result\":{\"flitser\":{\"lokaal\":[]}}}").length);
        // The trailing 7 is not an object and is skipped, leaving one item. The padded road " A2 "
        // is trimmed and joined with hmp as "A2, hmp 62.0", "biede richtingen" comes back as
        // "Beide richtingen", and bevestigingen 3 becomes the score.
        MobileEnforcement[] read = parse(mobile, "{\"result\":{\"flitser\":{\"mobiel\":[{\"ID\":\"4\",\"wegnummer\":\" A2 \",\"hmp\":\"62.0\","
                + "\"tussen\":\"Utrecht - Culemborg\",\"informatie\":\"biede richtingen\",\"bevestigingen\":3,\"latitude\":52.06,\"longitude\":5.07}, 7]}}}");
        assertEquals(1, read.length);
        assertEquals("A2, hmp 62.0", read[0].getShortDescription());
        assertEquals("Beide richtingen", read[0].getInformation());
        assertEquals(3, read[0].getScore());
        assertEquals(52.06, read[0].getLocation().getLatitude(), 0);

        // Town and street get a capital first letter, provincie 3 is shown as Friesland, and
        // bevestiging -2 becomes the score. An item without coordinates has a null location.
        LocalEnforcement[] local = parse(new ListLocalEnforcementsRequest(null),
                "{\"result\":{\"flitser\":{\"lokaal\":[{\"id\":\"9\",\"dorp\":\"leeuwarden\",\"straat\":\"oostergoweg\",\"provincie\":3,\"bevestiging\":-2}]}}}");
        assertEquals("Leeuwarden, Friesland", local[0].getName());
        assertEquals("Oostergoweg", local[0].getShortDescription());
        assertNull(local[0].getLocation());
        assertEquals(-2, local[0].getScore());
    }

    @Test
    public void townAnswersWithoutMatchAreNull() {
        // A road lookup answers with a tussen object. An empty richting, or no tussen at all,
        // yields null instead of a half-filled pair.
        TownsNearRoadRequest road = new TownsNearRoadRequest("A2", "62,0", null);
        assertEquals("Utrecht", parse(road, "{\"tussen\":{\"van\":\"Utrecht\",\"richting\":\"Culemborg\"}}").first);
        assertNull(parse(road, "{\"tussen\":{\"van\":\"Utrecht\",\"richting\":\"\"}}"));
        assertNull(parse(road, "{}"));

        // A location lookup needs status "true" and a road number. Status false, or true without
        // wegnummer, yields null.
        TownsNearLocationRequest location = new TownsNearLocationRequest(new Location(""), null);
        assertEquals("A2", parse(location, "[{\"status\":\"true\",\"wegnummer\":\"A2\",\"hmp\":\"62.0\",\"tussen\":{\"van\":\"Maarssen\",\"richting\":\"Utrecht\"}}]").road);
        assertNull(parse(location, "[{\"status\":\"false\",\"tussen\":{\"van\":\"Maarssen\",\"richting\":\"Utrecht\"}}]"));
        assertNull(parse(location, "[{\"status\":\"true\"}]"));
    }
}
