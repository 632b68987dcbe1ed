/*
 * Holds app-wide configuration and state: a static application context captured in onCreate,
 * preference readers and writers grouped in Settings, the fixed navigation menu, small conversion
 * helpers, and lazily created shared analytics and data-store objects. Most Settings methods read
 * the default shared preferences and fall back to defaults stored as string resources. The
 * night-mode accessors take no context and use the static one instead, so they only work after
 * onCreate has run. Activities and fragments reach the shared instances by casting their
 * application to this class and calling getAnalytics or getData.
 */
package com.prirevio.flitsers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prirevio.flitsers.navigation.DynamicMenu;
import com.prirevio.flitsers.uxdashboard.DashboardFragment;
import com.prirevio.flitsers.uxdata.LocalEnforcementsListFragment;
import com.prirevio.flitsers.uxdata.MobileEnforcementsListFragment;
import com.prirevio.flitsers.uxdata.StaticEnforcementsListFragment;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Locale;

public final class FlitsApp extends Application {

    //Overall app configuration
    public static final boolean TEST_MODE = false;
    public static final int SPEED_REDUCTION = 6;

    public static final Locale LOCALE_NL = new Locale("nl", "NL");

    private FlitserData data;
    private FlitsAnalytics analytics;
    /**
     * Set in onCreate and read only by the night-mode settings; it stays null until then, so those
     * methods would throw a NullPointerException if called earlier.
     */
    private static Context AppContext;

    public static final class Settings {

        /**
         * Checks whether this method has never been called before; the result
         * is stored in the default preferences, so it stays false afterwards.
         * @param ctx context to check for
         * @return true if this is the first time this method is called
         */
        public static boolean isFirstRun(final Context ctx) {
            final SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
            final boolean firstRun = defaultSettings.getBoolean(
                    ctx.getString(R.string.pref_firstRun),
                    true);
            // Only the first call writes the flag, and commit blocks until the value is written,
            // so every later call reads false.
            if (firstRun) {
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit()
                        .putBoolean(ctx.getString(R.string.pref_firstRun), false)
                        .commit();
            }
            return firstRun;
        }

        public static boolean isCompassAllowed(final Context ctx) {
            final SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
            // The default is a string resource parsed with parseBoolean, so any text other than a
            // case-insensitive "true" gives false; hasToCheckOnExit, isSpeedRelevant and
            // onlyNotifyWhenMovingTowards use the same rule.
            return defaultSettings.getBoolean(
                    ctx.getString(R.string.pref_useCompass),
                    Boolean.parseBoolean(ctx.getString(R.string.prefdef_useCompass)));
        }

        public static boolean hasToCheckOnExit(final Context ctx) {
            final SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
            return defaultSettings.getBoolean(
                    ctx.getString(R.string.pref_askExit),
                    Boolean.parseBoolean(ctx.getString(R.string.prefdef_askExit)));
        }

        public static int getNotifyRadius(final Context ctx) {
            // A null context gives a radius of 0 instead of failing.
            if (ctx == null) {
                return 0;
            }
            // The radius is stored as a string preference and parsed here; a stored value that is
            // not a plain integer makes parseInt throw NumberFormatException.
            return Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString(ctx.getString(R.string.pref_notifyDistance),
                            ctx.getString(R.string.prefdef_notifyDistance)));
        }

        /**
         * Takes no context so it can be called during activity theme setup; the default is off.
         */
        public static boolean isNightMode() {
            return PreferenceManager.getDefaultSharedPreferences(AppContext)
                    .getBoolean(
                            AppContext.getString(R.string.pref_nightmode),
                            false);
        }

        /**
         * Written with commit, so the change is on disk before this returns and the next activity
         * created picks the matching theme.
         */
        public static void setNightMode(boolean enabled) {
            PreferenceManager.getDefaultSharedPreferences(AppContext)
                    .edit()
                    .putBoolean(AppContext.getString(R.string.pref_nightmode), enabled)
                    .commit();
        }

        public static boolean isMuted(Context ctx) {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(ctx.getString(R.string.pref_mute), false);
        }

        public static void setMuted(Context ctx, boolean muted) {
            PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit()
                    .putBoolean(ctx.getString(R.string.pref_mute), muted)
                    .commit();
        }

        public static boolean isSpeedRelevant(final Context ctx) {
            final SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
            return defaultSettings.getBoolean(
                    ctx.getString(R.string.pref_speedMatters),
                    Boolean.parseBoolean(ctx.getString(R.string.prefdef_speedMatters)));
        }

        public static boolean onlyNotifyWhenMovingTowards(final Context ctx) {
            final SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
            return defaultSettings.getBoolean(
                    ctx.getString(R.string.pref_notifyTowardsOnly),
                    Boolean.parseBoolean(ctx.getString(R.string.prefdef_notifyTowardsOnly)));

        }

    }

    /**
     * Overall navigation configuration
     */
    public static final class Navigation {

        /**
         * Built once when Navigation is first loaded: an app category with the dashboard, and a
         * data category with the mobile, local and static enforcement lists, each item naming its
         * fragment by class name.
         */
        private static DynamicMenu GLOBAL_NAV = new DynamicMenu(
                new DynamicMenu.Category(R.string.navigation_category_app,
                        new DynamicMenu.Item(R.attr.iconDashboard, R.string.navigation_dashboard,
                                DashboardFragment.class.getName())),
                new DynamicMenu.Category(R.string.navigation_category_data,
                        new DynamicMenu.Item(R.attr.iconFlitsmobile, R.string.navigation_list_mobile,
                                MobileEnforcementsListFragment.class.getName()),
                        new DynamicMenu.Item(R.attr.iconFlitslocal, R.string.navigation_list_local,
                                LocalEnforcementsListFragment.class.getName()),
                        new DynamicMenu.Item(R.attr.iconFlitspaal, R.string.navigation_list_static,
                                StaticEnforcementsListFragment.class.getName())));

        public static DynamicMenu getGlobalNavigation() {
            return GLOBAL_NAV;
        }
    }

    /**
     * Utility functions, both small and large
     */
    public static final class Util {

        /**
         * Divides by 1000 and multiplies by 3600, e.g. 10 m/s gives 0.01 * 3600 = 36 km/h.
         */
        public static double mSecToKmH(float meterSecond) {
            return (meterSecond / 1000d) * 3600d;
        }

        public static String formatHectometer(String hm) {
            // Commas become dots and every space is removed, so " 12,3 " turns into "12.3"; a null
            // argument throws NullPointerException.
            hm = hm.replaceAll(",", ".").replaceAll(" ", "").trim();
            // Empty input, and anything Double.parseDouble rejects such as "abc", are both
            // replaced by the sentinel "-0.1"; valid input is returned as the cleaned string, not
            // reformatted.
            if (hm.length() == 0) {
                hm = "-0.1";
            }
            try {
                Double.parseDouble(hm);
            } catch (NumberFormatException nfe) {
                hm = "-0.1";
            }
            return hm;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context rather than this instance; Settings reads its preferences
        // through it.
        AppContext = getApplicationContext();
    }

    /**
     * Synchronizes analytics tracker creation.
     * @return lazy created analytics tracker
     */
    public synchronized FlitsAnalytics getAnalytics() {
        // Built on the first call and reused, so every caller shares one tracker configured from
        // R.xml.analytics.
        if (analytics == null) {
            analytics = new FlitsAnalytics(GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics));
        }
        return analytics;
    }

    /**
     * Synchronizes data store creation.
     * @return lazy created data store
     */
    public synchronized FlitserData getData() {
        // Built on the first call, so its Volley queue only starts once data is needed; later
        // calls share the same store and caches.
        if (data == null) {
            data =  new FlitserData(this);
        }
        return data;
    }

}
