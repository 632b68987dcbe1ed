/*
 * Shows the static enforcements grouped by area in an expandable list, with a loading view until
 * the data arrive. The adapter is attached before the request starts, so the result callback can
 * push the array into it, tell the list to redraw and hide the loader. The data object gives the
 * results, and the adapter does the grouping.
 */
package com.prirevio.flitsers.uxdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.prirevio.flitsers.FlitserData;
import com.prirevio.flitsers.FlitsersNederlandFragment;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.csvlists.StaticEnforcement;

public class StaticEnforcementsListFragment extends FlitsersNederlandFragment {

    private StaticEnforcementsAdapter adapter;
    private ExpandableListView list;
    private View loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_static_enforcements, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get views
        loader = view.findViewById(R.id.loading);

        // List
        adapter = new StaticEnforcementsAdapter(getActivity());

        list = (ExpandableListView) view.findViewById(R.id.expandableList);
        list.setAdapter(adapter);

        // Populate the list
        getApplication().getData().requestStaticEnforcements(new FlitserData.DataListener<StaticEnforcement[]>() {
            @Override
            public void onResultsAvailable(StaticEnforcement[] results) {
                // setItems only rebuilds the grouped data; the list redraws after
                // notifyDataSetChanged, and the loader is hidden after that.
                adapter.setItems(results);
                adapter.notifyDataSetChanged();
                loader.setVisibility(View.GONE);
            }
        });
    }
}
