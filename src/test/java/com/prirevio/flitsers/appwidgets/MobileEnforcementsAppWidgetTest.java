/*
 * Checks the home-screen widget for mobile enforcements against the server run by the Host.Api
 * rule. Three reports are first sent through the real submit screen, then the widget is created
 * with Robolectric's widget shadow. A click on the widget's container must start MainActivity. The
 * widget's list, obtained by building its RemoteViewsService and asking it for a factory, must
 * show the three reports sorted by road. The list is built twice, which covers both the first load
 * and a later bind.
 */
package com.prirevio.flitsers.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.prirevio.flitsers.Host;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.uxmain.MainActivity;
import com.prirevio.flitsers.uxsubmit.SubmitActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileEnforcementsAppWidgetTest {

    /**
     * Submit-form fields in the order Host.submit fills its values: road, hectometer, towns
     * between.
     */
    private static final int[] FIELDS = {R.id.inputRoad, R.id.inputHectometer, R.id.inputTownsBetween};

    @Rule
    public Host.Api api = new Host.Api();

    /**
     * Joins the visible texts of one widget row with spaces and leaves hidden views out. The
     * visible road view is tagged "[A]" or "[N]", so the result shows which of the two road views
     * the widget picked, e.g. "[A]A2 62.0 Utrecht - Culemborg".
     */
    private static String shown(View row) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.textRoadA, R.id.textRoadN, R.id.textHectometer, R.id.textTownsBetween}) {
            TextView text = (TextView) row.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                shown.append(shown.length() > 0 ? " " : "").append(id == R.id.textRoadA ? "[A]" : id == R.id.textRoadN ? "[N]" : "").append(text.getText());
            }
        }
        return shown.toString();
    }

    @Test
    public void widgetListsMobileEnforcementsByRoadAndOpensTheApp() throws Exception {
        // Submitted in a different order from the expected list, so the assertions test the
        // widget's own sorting. A2 before A12 is not plain text order, which would put "A12"
        // first, and A-roads come before N31.
        Host.submit(SubmitActivity.TYPE_MOBILE, FIELDS, "N31", "10", "Franeker - Leeuwarden");
        Host.submit(SubmitActivity.TYPE_MOBILE, FIELDS, "A12", "31", "Gouda - Utrecht");
        Host.submit(SubmitActivity.TYPE_MOBILE, FIELDS, "A2", "62", "Utrecht - Culemborg");
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // createWidget runs the provider's update with this layout, so getViewFor returns the
        // views the widget set up.
        int widgetId = shadowOf(manager).createWidget(MobileEnforcementsAppWidget.class, R.layout.appwidget_mobile_enforcements);

        // performClick fires whatever the widget attached to its container; the next started
        // activity shows where it leads.
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.container).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // the home screen binds the widget's list service, which creates its factory; the second time the app has the list already
        for (int bind = 0; bind < 2; bind++) {
            // The service is built the way the home screen binds it, with the widget id as an
            // extra, and the same intent goes to onGetViewFactory.
            Intent listIntent = new Intent(context, MobileEnforcementsAppWidget.MobileEnforcementsAppWidgetService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(
                    MobileEnforcementsAppWidget.MobileEnforcementsAppWidgetService.class, listIntent).create().get().onGetViewFactory(listIntent);
            // The count is polled while the main looper idles because the list arrives
            // asynchronously after onCreate.
            factory.onCreate();
            Host.idleUntil(() -> factory.getCount() == 3);

            // apply inflates the RemoteViews so their texts can be read. The submitted hectometer
            // "62" shows as "62.0".
            assertEquals("[A]A2 62.0 Utrecht - Culemborg", shown(factory.getViewAt(0).apply(context, null)));
            assertEquals("[A]A12 31.0 Gouda - Utrecht", shown(factory.getViewAt(1).apply(context, null)));
            assertEquals("[N]N31 10.0 Franeker - Leeuwarden", shown(factory.getViewAt(2).apply(context, null)));
        }
    }
}
