/*
 * Keeps named enforcement lists and answers nearest-enforcement queries on a background thread.
 * setList replaces one list and drops the k-d tree; the next search rebuilds it from every list
 * through getKdTree. Both run under the same private lock, so a search never sees a half-replaced
 * list. The result is handed to a SearchListener on the main thread through
 * AsyncTask.onPostExecute.
 */
package com.prirevio.flitsers.uxdashboard;

import android.location.Location;
import android.os.AsyncTask;

import com.prirevio.flitsers.nlib.Enforcement;

import java.util.HashMap;

import net.ixvovel.rednaxela.kdtree.KdTree;
import net.ixvovel.rednaxela.kdtree.MaxHeap;
import net.ixvovel.rednaxela.kdtree.SquareEuclideanDistanceFunction;

class EnforcementsIndex {
    /**
     * Keys name the source list; putting an existing key replaces that list, so each key
     * contributes only its latest array.
     */
    private HashMap<String, Enforcement[]> data;

    /**
     * Null means stale; getKdTree rebuilds it on demand.
     */
    private KdTree<Enforcement> kdTree;

    private Object lock;

    public EnforcementsIndex() {
        data = new HashMap<String, Enforcement[]>();
        kdTree = null;
        lock = new Object();
    }

    public void setList(String key, Enforcement[] list) {
        synchronized (lock) {
            data.put(key, list);
            kdTree = null; // Will be rebuilt next time she's needed
        }
    }

    public void findNearest(final Location searchLocation, final SearchListener callback) {
        new AsyncTask<Void, Void, Enforcement>() {
            @Override
            protected Enforcement doInBackground(Void... args) {
                synchronized (lock) {
                    // An empty tree (no lists, or no enforcement with a location) yields null,
                    // which the callback then receives.
                    if (getKdTree().size() > 0) {
                        // Ten nearest candidates by squared distance over (latitude, longitude)
                        MaxHeap<Enforcement> nearHeap =
                                getKdTree().findNearestNeighbors(new double[] {searchLocation.getLatitude(), searchLocation.getLongitude()},
                                        10, new SquareEuclideanDistanceFunction());

                        // The tree ranks by squared distance in degrees, which is not ground
                        // distance. So the up to ten candidates are re-ranked with
                        // Location.distanceTo in metres. On a tie, the candidate taken first from
                        // the heap is kept.
                        Enforcement mostSuitable = null;

                        // Within ten closest, find nearest one to this location
                        while (nearHeap.size() > 0) {
                            Enforcement currentEnf = nearHeap.getMax();
                            nearHeap.removeMax();

                            if (mostSuitable == null) {
                                mostSuitable = currentEnf;
                            } else {
                                Location nearest = mostSuitable.getLocation();
                                Location curPos = currentEnf.getLocation();

                                if (curPos.distanceTo(searchLocation) < nearest.distanceTo(searchLocation)) {
                                    mostSuitable = currentEnf;
                                }
                            }
                        }

                        return mostSuitable;
                    } else {
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(Enforcement nearestEnforcement) {
                // Runs on the main thread and may pass null.
                callback.onFound(nearestEnforcement);
            }
        }.execute();
    }

    /**
     * Delivered when the search result is done
     */
    public static class SearchListener {
        /**
         * A class with a no-op default, so callers override only onFound.
         */
        public void onFound(Enforcement e) {/* does nothing by default */}
    }

    private KdTree<Enforcement> getKdTree() {
        synchronized (lock) {
            if (kdTree == null) {
                // Two dimensions: latitude, then longitude, matching the query point built in
                // findNearest.
                kdTree = new KdTree<Enforcement>(2);
                for (Enforcement[] list: data.values()) {
                    for (Enforcement enf : list) {
                        Location pos = enf.getLocation();

                        // Enforcements without a location are left out of the tree, so they are
                        // never returned.
                        if (pos != null) {
                            double[] coords = new double[]{pos.getLatitude(), pos.getLongitude()};
                            kdTree.addPoint(coords, enf);
                        }
                    }
                }
            }

            return kdTree;
        }
    }
}
