/*
 * Shows local enforcements in a list and lets the user rate one. onViewCreated finds the list
 * layout's views, hides the retry and empty views, attaches a LocalEnforcementsAdapter and calls
 * requestData, which shows the loader and asks the application's data object for results. On
 * success the adapter gets the new array, and the empty text appears when the array is empty. On
 * failure an error panel appears, and its retry button repeats the request. Tapping a row opens a
 * two-choice dialog whose choice is queued as a rating request, with toasts for sending and for
 * the outcome.
 */
package com.prirevio.flitsers.uxdata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.prirevio.flitsers.FlitserData;
import com.prirevio.flitsers.FlitsersNederlandFragment;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.api2.FlitsersNederlandRequest;
import com.prirevio.flitsers.api2.RateLocalEnforcementRequest;
import com.prirevio.flitsers.api2.models.LocalEnforcement;

/**
 * Fragment to show Local Enforcements
 */
public class LocalEnforcementsListFragment extends FlitsersNederlandFragment {

    private LocalEnforcementsAdapter adapter;
    private ListView list;
    private TextView textEmpty;
    private View layoutRetry;
    private TextView textError;
    private View retry;
    private View loader;

    public LocalEnforcementsListFragment() {
        // Required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; onViewCreated does the view lookups, because they need this
        // view to exist.
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textEmpty = (TextView)view.findViewById(R.id.empty);
        textEmpty.setText(getString(R.string.no_local_enforcements));

        layoutRetry = view.findViewById(R.id.layoutRetry);
        retry = view.findViewById(R.id.retry);
        textError = (TextView)view.findViewById(R.id.error);

        loader = view.findViewById(R.id.loading);

        // Both start hidden so that only the loader shown by requestData is visible until a result
        // or an error arrives.
        layoutRetry.setVisibility(View.GONE);
        textEmpty.setVisibility(View.GONE);

        // The adapter starts empty and is filled by displayLocalEnforcements once data arrives.
        adapter = new LocalEnforcementsAdapter(getActivity());
        list = (ListView)view.findViewById(R.id.list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is passed straight to getItem as an index into the adapter's
                // array.
                onClickLocalEnforcement(adapter.getItem(position));
            }
        });

        requestData();
    }

    private void onClickLocalEnforcement(final LocalEnforcement localEnf) {
        // The dialog reports the tapped index as which, so this order makes 0 mean confirm and 1
        // mean report in the click handler below.
        final String[] items = new String[] {
                getString(R.string.rate_confirm),
                getString(R.string.rate_report),
        };
        new AlertDialog.Builder(getActivity())
                .setTitle(localEnf.getTown() + ", " + localEnf.getStreet())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            rateLocalEnforcement(localEnf, RateLocalEnforcementRequest.Rating.CONFIRM);
                        } else if (which == 1) {
                            rateLocalEnforcement(localEnf, RateLocalEnforcementRequest.Rating.REPORT);
                        }
                    }
                })
                .show();
    }

    private void rateLocalEnforcement(LocalEnforcement enf, RateLocalEnforcementRequest.Rating rating) {
        // Feedback is given before the request is queued, because the result arrives later through
        // the listener.
        Toast.makeText(getActivity(), getString(R.string.sending), Toast.LENGTH_SHORT).show();
        getApplication().getData().addRequestToQueue(new RateLocalEnforcementRequest(enf, rating, getAndroidId(), new FlitsersNederlandRequest.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                displayResult(response);
            }

            @Override
            public void onError(VolleyError error) {
                // A failed request is reported the same way as a false response.
                error.printStackTrace();
                displayResult(false);
            }

            private void displayResult(boolean success) {
                // The listener can fire after the fragment has left its activity, when getActivity
                // returns null; the toast is skipped then.
                if(getActivity() != null) {
                    int messageId = success ? R.string.contribute_thanks : R.string.rating_failed;
                    Toast.makeText(getActivity(), getString(messageId), Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    private void requestData() {
        // Both callbacks hide the loader again, so every finished request leaves it gone.
        loader.setVisibility(View.VISIBLE);
        getApplication().getData().requestLocalEnforcements(new FlitserData.DataListener<LocalEnforcement[]>() {
            @Override
            public void onResultsAvailable(LocalEnforcement[] results) {
                loader.setVisibility(View.GONE);
                displayLocalEnforcements(results);
            }

            @Override
            public void onError() {
                loader.setVisibility(View.GONE);
                textError.setText(R.string.error_networking);
                layoutRetry.setVisibility(View.VISIBLE);
                // Each failure installs a fresh listener that replaces the previous one; it hides
                // the error panel before asking again, and the next outcome shows or hides the
                // panels anew.
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutRetry.setVisibility(View.GONE);
                        requestData();
                    }
                });
            }
        });
    }

    private void displayLocalEnforcements(LocalEnforcement[] items){
        adapter.setItems(items);
        // Needed here because setItems only swaps the array and never tells the list to redraw.
        adapter.notifyDataSetChanged();
        // An empty array shows the no-local-enforcements text set in onViewCreated; a non-empty
        // one hides it again, which matters after a retry or reload.
        if (items.length > 0) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
    }
}
