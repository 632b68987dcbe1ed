/*
 * Drives a home-screen list widget of mobile enforcements. onUpdate gives each widget instance a
 * click action that opens MainActivity, and binds its list to the nested service through an
 * adapter intent made unique per call. The service creates a factory that starts empty and asks
 * the app's data object for enforcements. When the enforcements arrive, it sorts them with
 * SORT_ROAD, hands them to the factory and tells the widget manager that the list data changed.
 * The list then reads its rows from the factory, one row per enforcement showing road, formatted
 * hmp and towns between.
 */
package com.prirevio.flitsers.appwidgets;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.prirevio.flitsers.FlitserData;
import com.prirevio.flitsers.FlitsApp;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.api2.models.MobileEnforcement;
import com.prirevio.flitsers.uxmain.MainActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MobileEnforcementsAppWidget extends AppWidgetProvider {

    private static final String LOG_TAG = MobileEnforcementsAppWidget.class.getSimpleName();

    /**
     * Incremented for each adapter intent and shared by all widget instances for the life of the
     * process.
     */
    private static int SEQUENCE = 1;

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int i = 0; i < appWidgetIds.length; i++) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_mobile_enforcements);
            // With request code 0 and an identical intent, every widget instance ends up with the
            // same pending intent.
            PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0 /* no flags */);
            rv.setOnClickPendingIntent(R.id.container, openApp);
            // The empty view shows while the adapter has no rows, including before the
            // asynchronous data request returns.
            rv.setEmptyView(R.id.list, R.id.empty);
            rv.setRemoteAdapter(R.id.list, createRemoteAdapterIntent(context, appWidgetIds[i]));

            Log.d(LOG_TAG, "Updating mobile enforcements widget");
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

    private static Intent createRemoteAdapterIntent(Context context, int appWidgetId) {
        Intent listIntent = new Intent(context, MobileEnforcementsAppWidgetService.class);
        listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        listIntent.putExtra("sequence", SEQUENCE++);  // makes every adapter intent distinct
        // Intent equality ignores extras, so the extras are serialized into the data URI. Without
        // this, intents for the same widget would compare equal and the system could reuse an
        // earlier factory instead of calling onGetViewFactory again.
        listIntent.setData(Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME)));
        return listIntent;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final class MobileEnforcementsAppWidgetService extends RemoteViewsService {
        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent) {
            // Captured for the callback so the change notification targets the widget that asked
            // for this factory. It is INVALID_APPWIDGET_ID if the extra is missing.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            final MobileEnforcementsRemoteViewsFactory rfactory = new MobileEnforcementsRemoteViewsFactory(getApplicationContext());
            ((FlitsApp) getApplication()).getData().requestMobileEnforcements(new FlitserData.DataListener<MobileEnforcement[]>() {
                @Override
                public void onResultsAvailable(MobileEnforcement[] results) {
                    // Sorts the received array in place before publishing it to the factory.
                    Arrays.sort(results, MobileEnforcement.SORT_ROAD);
                    rfactory.setItems(results);
                    // This notification makes the widget host call onDataSetChanged and re-read
                    // getCount and getViewAt, which then see the new items.
                    AppWidgetManager.getInstance(getApplicationContext()).notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
                }
            });

            return rfactory;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final class MobileEnforcementsRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        private static final NumberFormat HMP_FORMAT = new DecimalFormat("0.0");

        private Context context;
        /**
         * Replaced as a whole by setItems. It starts as an empty array so that getCount returns 0
         * before data arrives.
         */
        private MobileEnforcement[] items;

        public MobileEnforcementsRemoteViewsFactory(Context context) {
            this.context = context;
            this.items = new MobileEnforcement[0];
        }

        @Override
        public synchronized void onCreate() {
        }

        @Override
        public void onDataSetChanged() {

        }

        @Override
        public void onDestroy() {

        }

        /**
         * Synchronized like setItems, so the swap of the array and the reads of count and rows
         * take the same lock.
         */
        @Override
        public synchronized int getCount() {
            return items.length;
        }

        @Override
        public synchronized RemoteViews getViewAt(int position) {
            MobileEnforcement item = items[position];
            final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.li_mobile_enforcement_appwidget);

            // Roads starting with n or N go in the N-styled text view; all others, including an
            // empty road or "?", go in the A-styled one. Exactly one of the two is visible.
            if (item.getRoad().toLowerCase(Locale.US).startsWith("n")) {
                rv.setViewVisibility(R.id.textRoadA, View.GONE);
                rv.setViewVisibility(R.id.textRoadN, View.VISIBLE);
                rv.setTextViewText(R.id.textRoadN, item.getRoad());
            } else {
                rv.setViewVisibility(R.id.textRoadA, View.VISIBLE);
                rv.setViewVisibility(R.id.textRoadN, View.GONE);
                rv.setTextViewText(R.id.textRoadA, item.getRoad());
            }
            try {
                // The "0.0" format keeps one decimal, so "9" shows as "9.0" and the default "-1.0"
                // as "-1.0". A non-numeric hmp shows "?".
                double hmp = Double.parseDouble(item.getHmp());
                rv.setTextViewText(R.id.textHectometer, HMP_FORMAT.format(hmp));
            } catch (NumberFormatException ignored) {
                rv.setTextViewText(R.id.textHectometer, "?");
            }

            rv.setTextViewText(R.id.textTownsBetween, item.getTownsBetween());

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are only positions, which matches hasStableIds returning false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        public synchronized void setItems(MobileEnforcement[] items) {
            this.items = items;
        }
    }
}
