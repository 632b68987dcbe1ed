/*
 * Robolectric tests that drive MainActivity and the preferences and info screens it opens,
 * checking what a user would see. They cover the starting screen and theme, drawer navigation and
 * the mini dashboard, a drawer tap followed at once by a stop or a recreation, the large landscape
 * layout, the options menu, the stored preference defaults and the analytics hits. Each test
 * builds its own activity with Robolectric's setup(), which runs it up to the resumed state. The
 * assertions read fragments from the support fragment manager, titles from the support action bar,
 * and tracker hits from the log under the tag GAv4.
 */
package com.prirevio.flitsers.uxmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.prirevio.flitsers.FlitsApp;
import com.prirevio.flitsers.Host;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.uxdashboard.DashboardFragment;
import com.prirevio.flitsers.uxdashboard.DashboardService;
import com.prirevio.flitsers.uxdata.MobileEnforcementsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Throws a NullPointerException if the activity has no support action bar or no title, so a
     * missing title fails the test as an error rather than as a mismatch.
     */
    private static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * Joins every message logged under GAv4 into one string, one message per line. The tracker
     * logs each hit as its sorted parameter map, so a hit reads like Hit {&cd=DashboardFragment,
     * &t=screenview, &tid=...}, and callers search it for substrings such as
     * &cd=DashboardFragment.
     */
    private static String hits() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            hits.append(item.msg).append('\n');
        }
        return hits.toString();
    }

    @Test
    public void opensOnDashboardWithDrawerOnlyOnFirstRunAndThemeByNightMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Dashboard", title(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.placeholderMainActivity) instanceof DashboardFragment);
        assertTrue(activity.findViewById(R.id.ad) instanceof AdView);
        // The placeholder must get room once the view tree is laid out; a height of zero would
        // mean the content is collapsed out of sight.
        assertTrue("the screen's content is seen", activity.findViewById(R.id.placeholderMainActivity).getHeight() > 0);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerMainActivity);
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.listNavigationDrawer)));
        // getThemeResId is called through reflection so the test can reach it even if it is not
        // public; with night mode off it must give the day theme.
        assertEquals(R.style.Theme_FlitsControle, (int) ReflectionHelpers.<Integer>callInstanceMethod(activity, "getThemeResId"));

        // Preferences written here last until the end of this test, so the second activity sees
        // night mode on and is no longer a first run. It must therefore open with the drawer
        // closed and the night theme.
        FlitsApp.Settings.setNightMode(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = (DrawerLayout) activity.findViewById(R.id.drawerMainActivity);
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.listNavigationDrawer)));
        assertEquals(R.style.Theme_FlitsControle_Night, (int) ReflectionHelpers.<Integer>callInstanceMethod(activity, "getThemeResId"));
    }

    @Test
    public void drawerItemSwapsScreenAndTitleAndMiniDashboardLeadsBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawerList = (ExpandableListView) activity.findViewById(R.id.listNavigationDrawer);
        View miniDashboard = activity.findViewById(R.id.layout_mini_dashboard);

        // Flat position 0 is the header of group 0, so the click below is a header tap. Afterwards
        // both groups must stay expanded, and the mini dashboard stays hidden because the
        // dashboard is still shown.
        assertEquals(2, drawerList.getExpandableListAdapter().getGroupCount());
        drawerList.performItemClick(drawerList.getChildAt(0), 0, 0);
        assertTrue("a header tap keeps its items shown", drawerList.isGroupExpanded(0) && drawerList.isGroupExpanded(1));
        assertEquals(View.GONE, miniDashboard.getVisibility());

        // The tap picks group 1, child 0. The idle lets the screen swap happen before the
        // fragment, the title, the checked drawer row and the now visible mini dashboard are
        // checked.
        Host.tapChild(drawerList, 1, 0);
        Host.idleFor(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.placeholderMainActivity) instanceof MobileEnforcementsListFragment);
        assertEquals("Mobiele flitsers", title(activity));
        // isItemChecked takes a flat list position, so group 1, child 0 is packed with
        // getPackedPositionForChild and then turned into its row index with getFlatListPosition.
        assertTrue(drawerList.isItemChecked(drawerList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0))));
        assertEquals(View.VISIBLE, miniDashboard.getVisibility());

        // Tapping the mini dashboard must bring back the dashboard fragment and its title, and
        // hide the mini dashboard again.
        miniDashboard.performClick();
        Host.idleFor(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.placeholderMainActivity) instanceof DashboardFragment);
        assertEquals("Dashboard", title(activity));
        assertEquals(View.GONE, miniDashboard.getVisibility());
    }

    @Test
    public void leavingOrRotatingRightAfterADrawerTapKeepsTheAppRunning() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.tapChild((ExpandableListView) controller.get().findViewById(R.id.listNavigationDrawer), 1, 0);
        // The activity is paused, stopped and has its state saved straight after the tap and
        // before any idling, so whatever the tap set going runs only after saveInstanceState.
        // After restart and resume the list screen must be shown, and the app must not crash.
        controller.pause().stop().saveInstanceState(new Bundle());
        Host.idleFor(300);
        controller.restart().resume();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.placeholderMainActivity) instanceof MobileEnforcementsListFragment);
        assertEquals("Mobiele flitsers", title(controller.get()));

        // A tap on group 0 is followed at once by recreate, again before idling. The recreated
        // activity must still show the list screen and title, so that pending tap must not take
        // effect.
        Host.tapChild((ExpandableListView) controller.get().findViewById(R.id.listNavigationDrawer), 0, 0);
        controller.recreate();
        Host.idleFor(300);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.placeholderMainActivity) instanceof MobileEnforcementsListFragment);
        assertEquals("Mobiele flitsers", title(controller.get()));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeLandscapeShowsDashboardBesideListPager() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The large landscape layout has no drawer layout. The dashboard sits in its own fragment
        // slot beside a pager of three list pages, whose titles are in capitals.
        assertNull(activity.findViewById(R.id.drawerMainActivity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentDashboard) instanceof DashboardFragment);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.layoutFragmentPager);
        assertTrue("dashboard and lists are seen", activity.getSupportFragmentManager().findFragmentById(R.id.fragmentDashboard).getView().getHeight() > 0 && pager.getHeight() > 0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("MOBIELE FLITSERS", pager.getAdapter().getPageTitle(0));
        assertEquals("LOKALE FLITSERS", pager.getAdapter().getPageTitle(1));
        assertEquals("VASTE FLITSERS", pager.getAdapter().getPageTitle(2));
        // With the dashboard and the first list page both on screen, the tracker's screen name
        // must hold both fragment names joined by a plus sign.
        assertTrue(hits().contains("&cd=MobileEnforcementsListFragment+DashboardFragment"));
    }

    @Test
    public void menuOpensSettingsAboutAndFeedbackAndClosesAll() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_main_settings);
        // getNextStartedActivity takes the started intents one at a time in order, so each menu
        // click is checked against the intent that click started.
        assertEquals(FlitserPrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_main_about);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_main_feedback);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://feedback.example/community", browser.getDataString());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for any intent
        // that no activity resolves, as on a device without a browser. The feedback item must
        // catch it and show a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.menu_main_feedback);
        assertEquals("Er is geen browser gevonden", ShadowToast.getTextOfLatestToast());

        // Close all must stop DashboardService and finish the activity.
        shadowOf(activity).clickMenuItem(R.id.menu_main_closeAll);
        assertEquals(DashboardService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensAndMenuActionsReachTheTracker() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_main_about);

        String hits = hits();
        // The joined hits are passed as the assertion message, so a failure prints everything that
        // was logged. Building the activity must log a screen view of the dashboard, and the About
        // item must log an event whose action names the activity and the option.
        assertTrue(hits, hits.contains("&cd=DashboardFragment") && hits.contains("&t=screenview") && hits.contains("&tid=UA-00000000-1"));
        assertTrue(hits, hits.contains("&ea=MainActivity[OptionAbout]") && hits.contains("&t=event"));
    }

    @Test
    public void settingsHoldWhatTheAppReadsWithItsDefaults() {
        // The preferences are found through the PreferenceActivity API, with keys taken from the
        // same string resources the app uses.
        FlitserPrefsActivity prefs = Robolectric.buildActivity(FlitserPrefsActivity.class).setup().get();
        EditTextPreference notifyDistance = (EditTextPreference) prefs.findPreference(prefs.getString(R.string.pref_notifyDistance));
        CheckBoxPreference speedMatters = (CheckBoxPreference) prefs.findPreference(prefs.getString(R.string.pref_speedMatters));

        // Expected defaults: a notify distance stored as the text 500, the speed option off,
        // towards-only and compass on, and the exit prompt off.
        assertEquals("500", notifyDistance.getText());
        assertFalse(speedMatters.isChecked());
        assertTrue(((CheckBoxPreference) prefs.findPreference(prefs.getString(R.string.pref_notifyTowardsOnly))).isChecked());
        assertTrue(((CheckBoxPreference) prefs.findPreference(prefs.getString(R.string.pref_useCompass))).isChecked());
        assertFalse(((CheckBoxPreference) prefs.findPreference(prefs.getString(R.string.pref_askExit))).isChecked());

        // setText and setChecked persist to the shared preferences, so FlitsApp.Settings reads
        // them back: the text 800 comes out as the number 800, and speed becomes relevant.
        notifyDistance.setText("800");
        speedMatters.setChecked(true);
        assertEquals(800, FlitsApp.Settings.getNotifyRadius(prefs));
        assertTrue(FlitsApp.Settings.isSpeedRelevant(prefs));
    }

    @Test
    public void aboutShowsNameAndVersionAndUpCloses() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        // The version line joins the app's name and its version number.
        assertEquals("FlitsControle 1.8", ((TextView) info.findViewById(R.id.textInfoVersion)).getText().toString());
        // android.R.id.home is the action bar's Up item, which must finish the info screen.
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }
}
