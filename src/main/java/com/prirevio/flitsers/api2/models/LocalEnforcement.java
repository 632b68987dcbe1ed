/*
 * Builds an enforcement record from one JSON object of the API, normalizing its text fields and an
 * optional position, and exposes it through the Enforcement interface. The private constructor
 * leaves the static fromApiJson as the only way to get an instance. getName and
 * getShortDescription join the stored fields into display strings and drop the separators when a
 * part is empty.
 */
package com.prirevio.flitsers.api2.models;

import android.location.Location;

import com.prirevio.flitsers.nlib.Enforcement;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Value class for local enforcements.
 */
public final class LocalEnforcement implements Enforcement {
    private String apiId;
    private String town;
    private String street;
    private String area;
    private String information;
    private int score;

    /**
     * Stays null when the JSON lacks either coordinate or a coordinate falls back to the 999
     * default, so callers of getLocation must handle null.
     */
    private Location location;

    public static LocalEnforcement fromApiJson(JSONObject json) {
        LocalEnforcement out = new LocalEnforcement();
        out.apiId = json.optString("id", "-1");
        out.town = ucFirst(json.optString("dorp", "")).trim();
        out.street = ucFirst(json.optString("straat", "")).trim();
        // Codes outside 1 to 12, including the -1 used when the key is absent, give an empty area,
        // and getName then returns the town alone.
        out.area = getProvinceName(json.optInt("provincie", -1)).trim();
        out.information = json.optString("informatie", "").trim();
        if (json.has("latitude") && json.has("longitude")) {
            Location tmp = new Location("");
            tmp.setLatitude(json.optDouble("latitude", 999d));
            tmp.setLongitude(json.optDouble("longitude", 999d));
            // A coordinate key that is present but not numeric reads as the 999 fallback, and the
            // whole pair is then discarded rather than stored.
            if (tmp.getLatitude() != 999d && tmp.getLongitude() != 999d) {
                out.location = tmp;
            }
        }
        out.score = json.optInt("bevestiging",0);
        return out;
    }

    @Override
    public String getName() {
        // Example: town "Utrecht" with area "Utrecht" gives "Utrecht, Utrecht". With an empty area
        // only the town is returned, and that may itself be empty.
        if (town.length() > 0 && area.length() > 0) {
            return town + ", " + area;
        } else {
            return town;
        }
    }

    @Override
    public String getShortDescription() {
        // Example: street "Hoofdweg" with information "ter hoogte van nr 5" gives "Hoofdweg (ter
        // hoogte van nr 5)". Without a street only the information is returned; otherwise the
        // street alone, which is empty when both are empty.
        if (street.length() > 0 && information.length() > 0) {
            return street + " (" + information + ")";
        } else {
            if (street.length() <= 0 && information.length() > 0) {
                return information;
            } else {
                return street;
            }
        }
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public String getApiId() {
        return apiId;
    }

    public String getTown() {
        return town;
    }

    public String getStreet() {
        return street;
    }

    public String getArea() {
        return area;
    }

    public String getInformation() {
        return information;
    }

    public int getScore() {
        return score;
    }

    private static String getProvinceName(int apiCode) {
        switch (apiCode) {
            case 1:
                return "Drenthe";
            case 2:
                return "Flevoland";
            case 3:
                return "Friesland";
            case 4:
                return "Gelderland";
            case 5:
                return "Groningen";
            case 6:
                return "Limburg";
            case 7:
                return "Noord-Brabant";
            case 8:
                return "Noord-Holland";
            case 9:
                return "Overijssel";
            case 10:
                return "Utrecht";
            case 11:
                return "Zeeland";
            case 12:
                return "Zuid-Holland";
            default:
                return "";
        }
    }

    // Uppercases the first character only
    private static String ucFirst(String in) {
        // Empty input has no first character to split off and comes back empty; other input keeps
        // the case of its tail, so "hoorn" becomes "Hoorn".
        if (in.length() < 1) {
            return in.toUpperCase(Locale.US);
        } else {
            return in.substring(0, 1).toUpperCase(Locale.US) + in.substring(1);
        }
    }

    private LocalEnforcement() {
    }

}
