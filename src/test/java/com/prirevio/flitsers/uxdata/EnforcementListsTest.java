/*
 * Exercises the three lists of the navigation drawer's Data category: mobile enforcements and
 * local enforcements from the Host.Api server, and fixed cameras from the bundled CSV. Reports go
 * in through Host.submit. The lists are opened by tapping the drawer and read through their
 * adapters, and ratings go through the dialog that a row tap opens. The tests also cover the list
 * cache, the retry screen when the server is down, a request that fails after its screen was left,
 * and the fixed list's grouping by province.
 */
package com.prirevio.flitsers.uxdata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirevio.flitsers.Host;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.uxmain.MainActivity;
import com.prirevio.flitsers.uxsubmit.SubmitActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnforcementListsTest {

    /**
     * Fields of each submit form in the order Host.submit fills its values.
     */
    private static final int[] MOBILE_FIELDS = {R.id.inputRoad, R.id.inputHectometer, R.id.inputTownsBetween};
    private static final int[] LOCAL_FIELDS = {R.id.inputTown, R.id.inputStreet, R.id.inputInformation};

    @Rule
    public Host.Api api = new Host.Api();

    /**
     * The field initialiser runs when JUnit creates the test object, which is before the Api rule
     * starts the server. So each test gets its own activity.
     */
    private MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Taps the drawer item of the Data category and returns the screen it shows */
    private View open(int item) {
        // Group 1 of the drawer is the Data category. Child 0 is the mobile list, 1 the local list
        // and 2 the fixed list. The 300 ms idle lets the fragment switch happen.
        Host.tapChild((ExpandableListView) main.findViewById(R.id.listNavigationDrawer), 1, item);
        Host.idleFor(300);
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.placeholderMainActivity);
        return screen.getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * option is the row clicked in the rating dialog; the tests use 0 to raise a score and 1 to
     * lower it. Two new toasts must appear, and the latest must be the thanks.
     */
    private static void rate(int option) throws Exception {
        final int toasts = ShadowToast.shownToastCount();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        Host.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("Bedankt voor je bijdrage!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mobileListGroupsSortsAndScoresWhatWasSubmitted() throws Exception {
        // Entered out of order and with mixed hectometer formats ("10,5", "152.4", "62"). S100
        // ends up in the third group, Overige wegen.
        Host.submit(SubmitActivity.TYPE_MOBILE, MOBILE_FIELDS, "A12", "31", "Gouda - Utrecht");
        Host.submit(SubmitActivity.TYPE_MOBILE, MOBILE_FIELDS, "N31", "10,5", "Franeker - Leeuwarden");
        Host.submit(SubmitActivity.TYPE_MOBILE, MOBILE_FIELDS, "A2", "152.4", "Eindhoven - Weert");
        Host.submit(SubmitActivity.TYPE_MOBILE, MOBILE_FIELDS, "S100", "1", "Amsterdam");
        Host.submit(SubmitActivity.TYPE_MOBILE, MOBILE_FIELDS, "A2", "62", "Utrecht - Culemborg");

        final ExpandableListView list = (ExpandableListView) open(0).findViewById(R.id.list);
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The groups appear only once the list's request answers, so their count is polled.
        Host.idleUntil(() -> adapter.getGroupCount() == 3);
        assertEquals("Snelwegen", adapter.getGroup(0));
        assertEquals("Provinciale wegen", adapter.getGroup(1));
        assertEquals("Overige wegen", adapter.getGroup(2));
        // Motorways are sorted by road number and then by hectometer: A2 before A12, and 62.0
        // before 152.4. Every new report starts at 0 votes.
        String[] expected = {"A2 62.0 Utrecht - Culemborg", "A2 152.4 Eindhoven - Weert", "A12 31.0 Gouda - Utrecht"};
        for (int i = 0; i < expected.length; i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            assertEquals(expected[i], text(row, R.id.textRoad) + " " + text(row, R.id.textHectometer) + " " + text(row, R.id.textPlacesBetween));
            assertEquals("0", text(row, R.id.textVotes));
        }
        // The comma in "10,5" comes back as "10.5".
        assertEquals("N31 10.5", text(adapter.getChildView(1, 0, false, null, list), R.id.textRoad) + " "
                + text(adapter.getChildView(1, 0, false, null, list), R.id.textHectometer));

        // The dialog title keeps the submitted "62", unlike the row's "62.0".
        Host.tapChild(list, 0, 0);
        assertEquals("A2 - 62", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        rate(0);

        // the app keeps the list for ten minutes
        ExpandableListView reloaded = (ExpandableListView) open(0).findViewById(R.id.list);
        // Reopened at once, the row still shows 0 even though the rating was accepted.
        assertEquals("0", text(reloaded.getExpandableListAdapter().getChildView(0, 0, false, null, reloaded), R.id.textVotes));
        // Advancing 11 minutes passes the cache time, so the next open fetches again. The row then
        // shows "+1" in the positive votes color.
        Host.idleFor(11 * 60 * 1000);
        final ExpandableListView fresh = (ExpandableListView) open(0).findViewById(R.id.list);
        Host.idleUntil(() -> fresh.getExpandableListAdapter().getGroupCount() == 3);
        TextView votes = (TextView) fresh.getExpandableListAdapter().getChildView(0, 0, false, null, fresh).findViewById(R.id.textVotes);
        assertEquals("+1", votes.getText().toString());
        assertEquals(main.getResources().getColor(R.color.uxdata_textcolor_votes_positive), votes.getCurrentTextColor());
    }

    @Test
    public void failingServerShowsRetryAndRetryReloads() throws Exception {
        // Runs once for each server list. With the server down, the retry layout shows a
        // connection error. After a restart, retry reloads, hides that layout and shows the list's
        // own empty text.
        String[] emptyTexts = {"Er zijn nu geen mobiele flitsers gemeld", "Er zijn nu geen lokale flitsers gemeld"};
        for (int item = 0; item < emptyTexts.length; item++) {
            api.server.stop();
            View screen = open(item);
            final View retryLayout = screen.findViewById(R.id.layoutRetry);
            final View empty = screen.findViewById(R.id.empty);
            Host.idleUntil(() -> retryLayout.getVisibility() == View.VISIBLE);
            assertEquals("Er kon geen verbinding worden gemaakt met de server", text(screen, R.id.error));

            api.server.start();
            screen.findViewById(R.id.retry).performClick();
            Host.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, retryLayout.getVisibility());
            assertEquals(emptyTexts[item], text(screen, R.id.empty));
        }
    }

    @Test
    public void listLeftWhileLoadingTakesTheFailureQuietly() throws Exception {
        // Stopping the Api server frees its port for a raw socket that holds requests without
        // answering them.
        api.server.stop();
        for (int item = 0; item < 2; item++) {
            // a server that takes the request and answers only once the screen is left
            ServerSocket silent = new ServerSocket(URI.create(System.getProperty("flitsers.baseUrl")).getPort(), 1, InetAddress.getLoopbackAddress());
            // The socket is bound to the app's port with a backlog of 1, and accept waits at most
            // 10 s for the list's request.
            silent.setSoTimeout(10000);
            View screen = open(item);
            // Once the request is accepted, the test switches to the fixed list and closes both
            // sockets, so the request fails after its screen was left. The left screen must still
            // reach its retry layout.
            Socket request = silent.accept();
            open(2);
            silent.close();
            request.close();
            final View retryLayout = screen.findViewById(R.id.layoutRetry);
            Host.idleUntil(() -> retryLayout.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void localListShowsSubmittedAndRatingLowersScore() throws Exception {
        Host.submit(SubmitActivity.TYPE_LOCAL, LOCAL_FIELDS, "Leeuwarden", "Oostergoweg", "bij de brug");

        // The local list is a plain ListView. Its row shows the town and shows the street with the
        // information in parentheses.
        final ListView list = (ListView) open(1).findViewById(R.id.list);
        Host.idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Leeuwarden", text(row, R.id.textGeo));
        assertEquals("Oostergoweg (bij de brug)", text(row, R.id.textInfo));
        assertEquals("0", text(row, R.id.textVotes));

        // Rating with option 1 lowers the score. After the cache time the row shows "-1" in the
        // negative votes color.
        list.performItemClick(row, 0, 0);
        rate(1);
        Host.idleFor(11 * 60 * 1000);
        final ListView fresh = (ListView) open(1).findViewById(R.id.list);
        Host.idleUntil(() -> fresh.getAdapter().getCount() == 1);
        TextView votes = (TextView) fresh.getAdapter().getView(0, null, fresh).findViewById(R.id.textVotes);
        assertEquals("-1", votes.getText().toString());
        assertEquals(main.getResources().getColor(R.color.uxdata_textcolor_votes_negative), votes.getCurrentTextColor());
    }

    @Test
    public void fixedListComesFromTheBundledCsvByProvince() throws Exception {
        // The fixed list uses the expandableList id and needs no server. Its groups are provinces
        // from the bundled CSV.
        final ExpandableListView list = (ExpandableListView) open(2).findViewById(R.id.expandableList);
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        Host.idleUntil(() -> adapter.getGroupCount() > 0);

        // There are 12 province groups; the first, DRENTHE, holds two cameras.
        assertEquals(12, adapter.getGroupCount());
        assertEquals("DRENTHE", text(adapter.getGroupView(0, true, null, list), R.id.textHeadingTitle));
        assertEquals(2, adapter.getChildrenCount(0));
        View row = adapter.getChildView(0, 0, false, null, list);
        // A fixed row shows the maximum speed, the street and the town, e.g. "100 N34
        // Hoogeveenseweg Emmen".
        assertEquals("100 N34 Hoogeveenseweg Emmen", text(row, R.id.textMaxSpeed) + " " + text(row, R.id.textStreetName) + " " + text(row, R.id.textTownName));
    }
}
