/*
 * Shows the mobile enforcements in an expandable list that the application's data object loads. A
 * loader shows while the load runs, a retry panel appears if it fails, and an empty label appears
 * when nothing comes back. requestData runs from onViewCreated and again from the retry button,
 * and each result goes through displayMobileEnforcements, which replaces the adapter's items and
 * expands every group. Tapping a child opens a confirm/report dialog, and the choice is sent as a
 * rating request tagged with the device's Android ID, with toasts for sending and for the outcome.
 */
package com.prirevio.flitsers.uxdata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.prirevio.flitsers.FlitserData;
import com.prirevio.flitsers.FlitsersNederlandFragment;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.api2.FlitsersNederlandRequest;
import com.prirevio.flitsers.api2.RateMobileEnforcementRequest;
import com.prirevio.flitsers.api2.models.MobileEnforcement;

public class MobileEnforcementsListFragment extends FlitsersNederlandFragment {

    private MobileEnforcementsExpandableAdapter adapter;
    private ExpandableListView list;
    private View loader;

    private View layoutRetry;
    private View retry;
    private TextView textError;
    private TextView textEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_expandable, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get views
        textEmpty = (TextView) view.findViewById(R.id.empty);
        // The empty label gets this screen's wording here but stays hidden until a load returns
        // zero items.
        textEmpty.setText(R.string.no_mobile_enforcements);
        layoutRetry = view.findViewById(R.id.layoutRetry);
        retry = view.findViewById(R.id.retry);
        textError = (TextView) view.findViewById(R.id.error);
        loader = view.findViewById(R.id.loading);

        // Hide some views
        layoutRetry.setVisibility(View.GONE);
        textEmpty.setVisibility(View.GONE);

        // List
        adapter = new MobileEnforcementsExpandableAdapter(getActivity());

        list = (ExpandableListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                onClickEnforcement(adapter.getChild(groupPosition, childPosition));
                // Returning true marks the child click as handled.
                return true;
            }
        });

        // Load data
        requestData();
    }

    /**
     * Shows the loader, then asks the data object for enforcements; both callbacks hide the loader
     * first, so it never stays up after an answer.
     */
    private void requestData() {
        loader.setVisibility(View.VISIBLE);
        getApplication().getData().requestMobileEnforcements(new FlitserData.DataListener<MobileEnforcement[]>() {
            @Override
            public void onResultsAvailable(MobileEnforcement[] results) {
                loader.setVisibility(View.GONE);
                displayMobileEnforcements(results);
            }
            @Override
            public void onError() {
                loader.setVisibility(View.GONE);

                // Show retry
                textError.setText(R.string.error_networking);
                layoutRetry.setVisibility(View.VISIBLE);
                // The listener is set again on every error, replacing the previous one; it hides
                // the panel before requesting again, so a user can retry any number of times.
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

    /**
     * Offers two choices for the tapped enforcement; the option order in the array must match the
     * which checks below, where 0 is confirm and 1 is report.
     */
    private void onClickEnforcement(final MobileEnforcement enforcement) {
        // Options
        final String confirm = getString(R.string.rate_confirm);
        final String report = getString(R.string.rate_report);

        // Bouw de dialoog
        String[] options = { confirm, report };
        // The title joins road and hectometre post, e.g. road "A2" and hmp "12.3" give "A2 -
        // 12.3"; dismissing the dialog without choosing sends nothing.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle(enforcement.getRoad() + " - " + enforcement.getHmp()).setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == 0) {
                    rateEnforcement(enforcement, RateMobileEnforcementRequest.Rating.CONFIRM);
                } else if(which == 1) {
                    rateEnforcement(enforcement, RateMobileEnforcementRequest.Rating.REPORT);
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows a sending toast at once, then queues the rating request through the data object; both
     * the response and a network error end in displayResult, and an error counts as a failure.
     */
    private void rateEnforcement(MobileEnforcement enforcement, RateMobileEnforcementRequest.Rating rating) {
        Toast.makeText(getActivity(), getString(R.string.sending), Toast.LENGTH_SHORT).show();

        getApplication().getData().addRequestToQueue(new RateMobileEnforcementRequest(enforcement, rating, getAndroidId(), new FlitsersNederlandRequest.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                displayResult(response);
            }

            @Override
            public void onError(VolleyError error) {
                displayResult(false);
            }

            private void displayResult(boolean succeeded) {
                // The reply may come after the fragment has left its activity, when getActivity()
                // returns null; the toast is skipped then instead of being built with no context.
                if (getActivity() != null) {
                    String message = succeeded ? getString(R.string.contribute_thanks) : getString(R.string.rating_failed);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * The group count is read from the adapter after setItems, so every group of the new data is
     * expanded and all children show without a tap.
     */
    private void displayMobileEnforcements(MobileEnforcement[] items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();

        for(int i = 0; i < adapter.getGroupCount(); i++) {
            list.expandGroup(i);
        }

        // The empty label depends only on the array length, so an empty array shows it and any
        // non-empty one hides it.
        if(items.length > 0) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
    }
}
