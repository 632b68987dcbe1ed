/*
 * Robolectric tests for the report form. They check how a report type is chosen from
 * MainActivity's menu, how the action bar list switches between the mobile and local forms, and
 * how each form validates, fills itself from a simulated GPS fix and sends. The tests wait on
 * field contents and on the toast count with Host.idleUntil, because these change only after later
 * work. The local form test also replaces the platform geocoder with a shadow that returns a fixed
 * address.
 */
package com.prirevio.flitsers.uxsubmit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirevio.flitsers.Host;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.uxmain.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

    /**
     * As a JUnit rule it is applied again around each test method in this class.
     */
    @Rule
    public Host.Api api = new Host.Api();

    /** The geocoder of a device in Leeuwarden */
    @Implements(Geocoder.class)
    public static class LeeuwardenGeocoder {
        /**
         * Takes the place of Geocoder.getFromLocation only in tests that list this shadow. It
         * ignores the coordinates and maxResults and always returns one address with this town and
         * street.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLocality("Leeuwarden");
            address.setThoroughfare("Oostergoweg");
            return Collections.singletonList(address);
        }
    }

    /**
     * Opens the form with its type passed under SubmitActivity.SUBMIT_TYPE, the same extra the
     * main menu sets.
     */
    private static SubmitActivity openSubmit(int type) {
        return Robolectric.buildActivity(SubmitActivity.class, new Intent().putExtra(SubmitActivity.SUBMIT_TYPE, type)).setup().get();
    }

    /**
     * Robolectric's simulateLocation records the fix as the GPS provider's last known location and
     * passes it to listeners registered for that provider, so a form listening for GPS updates
     * receives it.
     */
    private static void gpsFix(Context context, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static EditText input(View form, int id) {
        return (EditText) form.findViewById(id);
    }

    @Test
    public void submitMenuChoosesTypeAndActionBarListSwitchesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_submit);
        // The dialog lists the two types in this order, so item 1 picks the local type.
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"Mobiele flitser", "Lokale flitser"}, choice.getItems());
        choice.clickOnItem(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        // -1 is the fallback value, so a missing extra fails the comparison.
        assertEquals(SubmitActivity.TYPE_LOCAL, started.getIntExtra(SubmitActivity.SUBMIT_TYPE, -1));

        SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class, started).setup().get();
        TextView title = (TextView) submit.findViewById(R.id.submitTitle);
        assertTrue(submit.getSupportFragmentManager().findFragmentById(R.id.submitFragment) instanceof SubmitLocalFragment);
        assertEquals("Flitser melden - Lokale flitser", title.getText().toString());

        // Selecting the navigation item at position TYPE_MOBILE gives the mobile form only if the
        // type constants match the list positions. The short idle lets the fragment swap finish.
        submit.getSupportActionBar().setSelectedNavigationItem(SubmitActivity.TYPE_MOBILE);
        Host.idleFor(100);
        assertTrue(submit.getSupportFragmentManager().findFragmentById(R.id.submitFragment) instanceof SubmitMobileFragment);
        assertEquals("Flitser melden - Mobiele flitser", title.getText().toString());

        shadowOf(submit).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(submit).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // The Up intent must carry FLAG_ACTIVITY_CLEAR_TOP. It is checked with a bit mask because
        // other flags may be set as well.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void mobileFormFillsFromLocationAndTypedRoadAndSends() throws Exception {
        SubmitActivity submit = openSubmit(SubmitActivity.TYPE_MOBILE);
        final View form = submit.getSupportFragmentManager().findFragmentById(R.id.submitFragment).getView();

        // Sending with empty fields shows a warning toast and keeps the form open.
        form.findViewById(R.id.send).performClick();
        assertEquals("Vul een weg en een hectometerpaal in", ShadowToast.getTextOfLatestToast());
        assertFalse(submit.isFinishing());

        gpsFix(submit, 52.0652, 5.0703);
        // Waits until the road field fills rather than for a fixed time; the fix is expected to
        // fill the road, the hectometer and the towns.
        Host.idleUntil(() -> input(form, R.id.inputRoad).length() > 0);
        assertEquals("A2", input(form, R.id.inputRoad).getText().toString());
        assertEquals("62.0", input(form, R.id.inputHectometer).getText().toString());
        assertEquals("Maarssen - Utrecht", input(form, R.id.inputTownsBetween).getText().toString());

        // Focus moves from the road to the hectometer and then to the information field. The towns
        // are expected to follow the typed road and the comma-decimal hectometer once those fields
        // are left.
        input(form, R.id.inputRoad).setText("A12");
        input(form, R.id.inputRoad).requestFocus();
        input(form, R.id.inputHectometer).setText("31,5");
        input(form, R.id.inputHectometer).requestFocus();
        input(form, R.id.inputInformation).requestFocus();
        Host.idleUntil(() -> input(form, R.id.inputTownsBetween).getText().toString().equals("Gouda - Utrecht"));

        // The toast count is taken before sending. After the form finishes, two more toasts are
        // expected, and the last one is the thank-you message.
        final int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.send).performClick();
        assertTrue(submit.isFinishing());
        Host.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("Bedankt voor je bijdrage!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = LeeuwardenGeocoder.class)
    public void localFormFillsFromLocationAndSends() throws Exception {
        // The Config on this test puts LeeuwardenGeocoder in place of the platform geocoder, so
        // the street filled in after the fix comes from the shadow, whatever the coordinates.
        SubmitActivity submit = openSubmit(SubmitActivity.TYPE_LOCAL);
        final View form = submit.getSupportFragmentManager().findFragmentById(R.id.submitFragment).getView();

        form.findViewById(R.id.send).performClick();
        // The local form has its own warning for a missing town or street.
        assertEquals("Vul een plaats en een straat in", ShadowToast.getTextOfLatestToast());

        gpsFix(submit, 53.2012, 5.7999);
        Host.idleUntil(() -> input(form, R.id.inputTown).length() > 0);
        assertEquals("Oostergoweg", input(form, R.id.inputStreet).getText().toString());

        final int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.send).performClick();
        Host.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("Bedankt voor je bijdrage!", ShadowToast.getTextOfLatestToast());
    }
}
