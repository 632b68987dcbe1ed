/*
 * Serves three kinds of enforcement lists to listeners: static ones parsed once from a raw
 * resource on a background task, and mobile and local ones fetched through a Volley request queue
 * and kept for ten minutes. Each request method first checks its in-memory copy under the shared
 * lock and, on a hit, calls the listener straight away on the caller's thread. Otherwise it starts
 * the load and calls the listener when the result arrives. A listener may therefore be called
 * either synchronously or later, and callers must handle both.
 */
package com.prirevio.flitsers;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.prirevio.flitsers.api2.FlitsersNederlandRequest;
import com.prirevio.flitsers.api2.ListLocalEnforcementsRequest;
import com.prirevio.flitsers.api2.ListMobileEnforcementsRequest;
import com.prirevio.flitsers.api2.models.LocalEnforcement;
import com.prirevio.flitsers.api2.models.MobileEnforcement;
import com.prirevio.flitsers.csvlists.StaticEnforcement;
import com.prirevio.flitsers.csvlists.StaticEnforcementListParser;

/**
 * Central data store for all enforcement data.
 */
public final class FlitserData {

    private Context context;
    private RequestQueue requestQueue;

    //Guard memory cache using this lock
    private Object lock;

    //Memory caches
    private StaticEnforcement[] staticEnforcements;
    private Cache<MobileEnforcement[]> mobileEnforcementsCache;
    private Cache<LocalEnforcement[]> localEnforcementsCache;

    /**
     * Holds one value with an absolute expiry time in milliseconds; its own methods are
     * synchronized, separately from the store's lock.
     */
    private static class Cache<T> {

        private T cached;
        private long expiresAt = 0;

        public Cache() { }

        public synchronized boolean hasExpired() {
            // Expired when no value is set or the expiry has passed; e.g. set at time t with
            // 600000 ms, it reports expired from t + 600001 on, and before the first set it is
            // always expired.
            return this.expiresAt < System.currentTimeMillis() || cached == null;
        }

        public synchronized T get() {
            return cached;
        }

        public synchronized void set(T t, long validForMilliseconds) {
            this.expiresAt = System.currentTimeMillis() + validForMilliseconds;
            this.cached = t;
        }
    }

    public FlitserData(Context context) {
        this.context = context;
        // Volley.newRequestQueue also starts the queue, so its worker threads run from
        // construction on.
        this.requestQueue = Volley.newRequestQueue(context);

        this.lock = new Object();
        this.mobileEnforcementsCache = new Cache<>();
        this.localEnforcementsCache = new Cache<>();
    }

    /**
     * Lets other code send its own requests through the same queue.
     */
    public void addRequestToQueue(Request<?> request){
        requestQueue.add(request);
    }

    /**
     * Both callbacks default to no-ops so listeners override only what they need; the static-list
     * path never calls onError.
     */
    public static abstract class DataListener<T> {

        public void onResultsAvailable(T result) { }

        public void onError() { }

    }

    public void requestStaticEnforcements(final DataListener<StaticEnforcement[]> listener) {
        synchronized (lock) {
            // On a hit the listener runs on the calling thread while the lock is still held.
            if (staticEnforcements != null) {
                listener.onResultsAvailable(staticEnforcements);
                return;
            }
        }

        /*
            Off UI thread: parse file if we have no loaded data
         */
        new AsyncTask<Void, Void, StaticEnforcement[]>() {

            @Override
            protected StaticEnforcement[] doInBackground(Void... params) {
                // The raw resource is parsed on the AsyncTask worker thread, off the UI thread.
                return parseNetherlandsList();
            }

            @Override
            protected void onPostExecute(StaticEnforcement[] staticEnforcementsResult) {
                // onPostExecute runs on the UI thread; the result is stored even if null, in which
                // case the next request parses the resource again.
                synchronized (lock) {
                    staticEnforcements = staticEnforcementsResult ;
                }
                listener.onResultsAvailable(staticEnforcements);
            }

        }.execute();
    }

    public void requestMobileEnforcements(final DataListener<MobileEnforcement[]> listener) {
        synchronized (lock) {
            // Each call made while the cache is expired queues its own request; calls that overlap
            // before the first response are not merged.
            if (!mobileEnforcementsCache.hasExpired()) {
                listener.onResultsAvailable(mobileEnforcementsCache.get());
                return;
            }
        }

        requestQueue.add(new ListMobileEnforcementsRequest(
            new FlitsersNederlandRequest.Listener<MobileEnforcement[]>() {

                @Override
                public void onResponse(MobileEnforcement[] mobileEnforcements) {
                    synchronized (lock) {
                        // valid for ten minutes
                        mobileEnforcementsCache.set(mobileEnforcements, 600000L);
                    }
                    listener.onResultsAvailable(mobileEnforcements);
                }

                @Override
                public void onError(VolleyError volleyError) {
                    // On failure the error is printed, the listener gets onError with no details,
                    // and the cache keeps whatever it held before.
                    volleyError.printStackTrace();
                    listener.onError();
                }

            }
        ));
    }

    public void requestLocalEnforcements(final DataListener<LocalEnforcement[]> listener) {
        synchronized (lock) {
            // Same cache-then-network flow as the mobile list, with its own ten-minute cache.
            if (!localEnforcementsCache.hasExpired()) {
                listener.onResultsAvailable(localEnforcementsCache.get());
                return;
            }
        }

        requestQueue.add(new ListLocalEnforcementsRequest(
            new FlitsersNederlandRequest.Listener<LocalEnforcement[]>() {

                @Override
                public void onResponse(LocalEnforcement[] localEnforcements) {
                    synchronized (lock) {
                        // valid for ten minutes
                        localEnforcementsCache.set(localEnforcements, 600000L);
                    }
                    listener.onResultsAvailable(localEnforcements);
                }

                @Override
                public void onError(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    listener.onError();
                }

            }
        ));
    }

    private StaticEnforcement[] parseNetherlandsList(){
        return StaticEnforcementListParser.parseInputStream(context.getResources().openRawResource(R.raw.static_nl));
    }
}
