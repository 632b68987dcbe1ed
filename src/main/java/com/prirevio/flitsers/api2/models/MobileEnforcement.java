/*
 * Represents a mobile enforcement on a numbered road at an hmp position, parsed from API JSON or
 * generated from a fixed table for testing. SORT_ROAD orders instances by the road's first letter,
 * then its road number, then hmp. It falls back to plain string order when a road number is not an
 * integer. Only the two static factories create instances, writing the private fields directly.
 * The getters return those fields unchanged, and getName and getShortDescription format them for
 * the Enforcement interface.
 */
package com.prirevio.flitsers.api2.models;

import android.location.Location;

import com.prirevio.flitsers.nlib.Enforcement;

import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class MobileEnforcement implements Enforcement {

    public static Comparator<MobileEnforcement> SORT_ROAD = new Comparator<MobileEnforcement>() {
        @Override
        public int compare(MobileEnforcement lhs, MobileEnforcement rhs) {
            String lRoad = lhs.getRoad();
            String rRoad = rhs.getRoad();
            Double lHmp = parseDouble(lhs.getHmp());
            Double rHmp = parseDouble(rhs.getHmp());

            int result;

            // When both roads are non-empty and share a first letter, the numeric remainders are
            // compared, so "A7" sorts before "A28" although string order would put "A28" first.
            // Equal road numbers fall through to hmp.
            if            (lRoad.length() > 0
                           && rRoad.length() > 0) {
                int letterCmp = lRoad.substring(0, 1).compareTo(rRoad.substring(0, 1));
                if (letterCmp == 0) {
                    try {
                        result = Integer.valueOf(lRoad.substring(1)).compareTo(Integer.valueOf(rRoad.substring(1)));
                        if (result == 0) {
                            result = lHmp.compareTo(rHmp);
                        }
                        return result;
                    } catch (NumberFormatException ignore) {

                    }
                }
            }

            // Reached for empty roads, for different first letters, or for a remainder such as "?"
            // that is not an integer. String order decides, and hmp breaks ties.
            result = lRoad.compareTo(rRoad);
            if (result == 0) {
                result = lHmp.compareTo(rHmp);
            }
            return result;
        }

        // An unparseable hmp string counts as 0, so it sorts ahead of positive values on the same
        // road.
        private Double parseDouble(String dbl) {
            Double d;
            try {
                d = Double.valueOf(dbl);
            } catch (NumberFormatException ignore) {
                d = 0d;
            }
            return d;
        }
    };


    /**
     * Each row holds road, hmp, towns between and information, in the column order that
     * createTestEnforcement reads.
     */
    private static String[][] TestData = {
            {"A2",  "194.1", "Eindhoven - Stein",      ""},
            {"N241","11.4",  "Schagen - Hoorn",        ""},
            {"A7",  "16.1",  "Purmerend - Hoorn",      ""},
            {"N366","21.9",  "Stadskanaal - Ter Apel", ""},
            {"A28", "9.0",   "Utrecht - Amersfoort",   "Beide richtingen"},
            {"N46", "3.9",   "Eemshaven - Groningen",  ""},
            {"A73", "26.9",  "Echt - Roermond",        ""},
            {"N2",  "260.6", "Stein - Maastricht",     ""},
            {"A325","17.8",  "Lent - Arnhem",          ""},
            {"N203","49.2",  "Zaandam - Alkmaar",      ""},
            {"A6",  "45.7",  "Almere - Naarden",       ""},
            {"N225","62.5",  "Rhenen - Arnhem",        ""},
            {"A58", "16.5",  "Tilburg - Eindhoven",    ""},
    };

    private static int TestSequence  = 0;
    private static Random TestRandom = new Random();
    /**
     * Successive calls walk the table cyclically through the static counter, so the 14th call
     * reuses the first row. Test instances have no location. Their score is 0 whenever the coin
     * flip is false, otherwise a value from 0 to 7.
     */
    public static final MobileEnforcement createTestEnforcement() {

        MobileEnforcement out = new MobileEnforcement();
        out.id            = "null";
        out.road          = TestData[TestSequence % TestData.length][0];
        out.hmp           = TestData[TestSequence % TestData.length][1];
        out.townsBetween  = TestData[TestSequence % TestData.length][2];
        out.information   = TestData[TestSequence % TestData.length][3];

        out.score = TestRandom.nextBoolean() ?  TestRandom.nextInt(8) : 0;

        TestSequence++;
        return out;
    }

    public static final MobileEnforcement fromApiJson(JSONObject json) {
        MobileEnforcement out = new MobileEnforcement();

        try {
            // getDouble throws when a key is missing or not numeric. The location is assigned only
            // after both setters succeed, so it stays null unless both coordinates parse.
            Location location = new Location("");
            location.setLatitude(json.getDouble("latitude"));
            location.setLongitude(json.getDouble("longitude"));
            out.location = location;
        } catch (JSONException e) {
        }

        // Missing fields get placeholder defaults. The hmp default "-1.0" still parses as a number
        // in the comparator and in the widget.
        out.id            = json.optString("ID", "-1");
        out.road          = json.optString("wegnummer", "?").trim();
        out.hmp           = json.optString("hmp", "-1.0").trim();
        out.townsBetween  = json.optString("tussen", "-").trim();
        out.information   = json.optString("informatie",  "").trim();

        // Any capitalization of this spelling is replaced with "Beide richtingen", the form used
        // in the test table.
        if (out.information.toLowerCase(Locale.US).equals("biede richtingen")) {
            out.information = "Beide richtingen";
        }

        out.score         = json.optInt("bevestigingen", 0);

        return out;
    }

    private String id;
    private String road;
    private String hmp;
    private String townsBetween;
    private String information;
    private int    score;

    private Location location;

    @Override
    public String getName() {
        return townsBetween;
    }

    @Override
    public String getShortDescription() {
        // Example: road "A2" with hmp "194.1" gives "A2, hmp 194.1".
        return road + ", hmp " + hmp;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "MobileEnforcement{" + road + "@" + hmp + "}";
    }

    public String getId() {
        return id;
    }

    public String getRoad() {
        return road;
    }

    public String getHmp() {
        return hmp;
    }

    public String getTownsBetween() {
        return townsBetween;
    }

    public String getInformation() {
        return information;
    }

    public int getScore() {
        return score;
    }

    private MobileEnforcement() {
    }
}
