package com.prirevio.flitsers.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Shows a DynamicMenu: every category is a fixed header with its items always
 * shown, and the chosen item stays checked.
 */
public class DynamicMenuListView extends ExpandableListView {

	public DynamicMenuListView(Context context, AttributeSet attrs){
		super(context, attrs);
		setChoiceMode(CHOICE_MODE_SINGLE);
		setGroupIndicator(null);
		setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// headers stay expanded
				return true;
			}
		});
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter){
		super.setAdapter(adapter);
		for(int i=0; i < adapter.getGroupCount(); i++) expandGroup(i);
	}
}
