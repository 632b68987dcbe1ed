/*
 * Splits a MobileEnforcement array into road-type groups for an ExpandableListView and renders
 * each entry like the flat mobile-enforcement rows. setItems sorts the array with
 * MobileEnforcement.SORT_ROAD. It then puts each item into the primary, secondary or misc group by
 * the first letter of its road, keeping the sorted order inside each group, and lists the
 * non-empty groups in a fixed order. The localized group names serve both as header text and as
 * map keys. Reads and setItems synchronize on the adapter, and the caller must call
 * notifyDataSetChanged after setItems.
 */
package com.prirevio.flitsers.uxdata;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.prirevio.flitsers.R;
import com.prirevio.flitsers.api2.models.MobileEnforcement;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Expandable list adapter for the mobile enforcements list
 */
public class MobileEnforcementsExpandableAdapter extends BaseExpandableListAdapter {

    private static final NumberFormat HMP_FORMAT = new DecimalFormat("0.0");

    private Context context;
    /**
     * Ordered group names shown as headers; setItems adds a name here only when it is also a key
     * in items.
     */
    private List<String> groups;
    /**
     * Maps each group name to its entries in road-sorted order; setItems creates a list only for a
     * group that gets at least one entry.
     */
    private HashMap<String, List<MobileEnforcement>> items;

    public MobileEnforcementsExpandableAdapter(Context context) {
        this.context = context;
        groups = new ArrayList<>();
        items = new HashMap<>();
    }

    @Override
    public synchronized int getGroupCount() {
        return groups.size();
    }

    @Override
    public synchronized int getChildrenCount(int groupPosition) {
        // Children are found through the group name; the null check covers a name with no list, a
        // case setItems does not produce.
        List<MobileEnforcement> children = items.get(groups.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public synchronized String getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public synchronized MobileEnforcement getChild(int groupPosition, int childPosition) {
        List<MobileEnforcement> children = items.get(groups.get(groupPosition));
        return children == null ? null : children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are plain positions, which change whenever setItems regroups the data.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        TextView textGroupName;

        if(convertView == null) {
            // Group rows store their single TextView directly as the tag instead of in a holder
            // object.
            convertView = LayoutInflater.from(context).inflate(R.layout.li_group, parent, false);
            textGroupName = (TextView)convertView.findViewById(R.id.textGroup);
            convertView.setTag(textGroupName);
        } else {
            textGroupName = (TextView)convertView.getTag();
        }

        textGroupName.setText(getGroup(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        EnforcementViewHolder views;

        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.li_mobile_enforcement, parent, false);
            views = new EnforcementViewHolder();
            views.textRoad = (TextView) convertView.findViewById(R.id.textRoad);
            views.textHmp = (TextView) convertView.findViewById(R.id.textHectometer);
            views.textTownsBetween = (TextView) convertView.findViewById(R.id.textPlacesBetween);
            views.textScore = (TextView) convertView.findViewById(R.id.textVotes);
            views.textInformation = (TextView) convertView.findViewById(R.id.textInformation);
            convertView.setTag(views);
        } else {
            views = (EnforcementViewHolder)convertView.getTag();
        }

        MobileEnforcement item = getChild(groupPosition, childPosition);
        displayRoad(views.textRoad, item.getRoad());
        displayHmp(views.textHmp, item.getHmp());
        views.textTownsBetween.setText(item.getTownsBetween());
        displayScore(views.textScore, item.getScore());
        views.textInformation.setText(item.getInformation());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public synchronized void setItems(MobileEnforcement[] newItems) {
        // The names are read from resources on each call and also serve as map keys, so the three
        // strings must differ for the groups to stay apart.
        final String MISC_ROADS = context.getString(R.string.misc_roads);
        final String PRIMARY_ROADS = context.getString(R.string.primary_roads);
        final String SECONDARY_ROADS = context.getString(R.string.secondary_roads);

        // Previous groups are dropped, so each call rebuilds everything from newItems alone.
        groups.clear();
        items.clear();

        // Sorts the caller's array in place; because the loop appends in this order, each group's
        // children come out in SORT_ROAD order.
        Arrays.sort(newItems, MobileEnforcement.SORT_ROAD);

        for(MobileEnforcement item : newItems) {
            // Only the lowercased first character decides the group: "A12" goes to primary, "n201"
            // to secondary, and "S100" or an empty road to misc.
            String roadLetter = item.getRoad().toLowerCase(Locale.US);
            if(roadLetter.length() >= 1)
                roadLetter = roadLetter.substring(0, 1);
            String groupName = MISC_ROADS;
            if("a".equals(roadLetter))
                groupName = PRIMARY_ROADS;
            else if("n".equals(roadLetter))
                groupName = SECONDARY_ROADS;
            // Creates a group's list the first time that group is met.
            if(!items.containsKey(groupName))
                items.put(groupName, new ArrayList<MobileEnforcement>());
            items.get(groupName).add(item);
        }

        // Groups are added in the fixed order primary, secondary, misc, and any group without
        // entries is skipped, whatever order the sort put the roads in.
        if(items.containsKey(PRIMARY_ROADS))
            groups.add(PRIMARY_ROADS);
        if(items.containsKey(SECONDARY_ROADS))
            groups.add(SECONDARY_ROADS);
        if(items.containsKey(MISC_ROADS))
            groups.add(MISC_ROADS);
    }

    private static class EnforcementViewHolder {
        TextView textRoad;
        TextView textHmp;
        TextView textTownsBetween;
        TextView textScore;
        TextView textInformation;
    }

    private void displayRoad(TextView textRoad, String road) {
        if(road.toLowerCase(Locale.US).startsWith("n")) {
            textRoad.setBackgroundResource(R.drawable.bg_sign_road_n);
            textRoad.setTextColor(Color.BLACK);
        } else { // Snelwegen & alles andere
            textRoad.setBackgroundResource(R.drawable.bg_sign_road_a);
            textRoad.setTextColor(Color.WHITE);
        }
        // Caps the label at five characters, e.g. "N12345" becomes "N1234".
        textRoad.setText(road.length() > 4 ? road.substring(0, 5) : road);
    }

    private void displayHmp(TextView textHmp, String hmp) {
        try {
            // A numeric hmp is reformatted to one decimal with the locale's separator; text that
            // fails to parse is shown as is.
            hmp = HMP_FORMAT.format(Double.parseDouble(hmp));
        } catch(NumberFormatException nfe) {  }
        // Caps the text at six characters, so "12345.6" becomes "12345.".
        textHmp.setText(hmp.length() > 5 ? hmp.substring(0, 6) : hmp);
    }

    private void displayScore(TextView textScore, int score) {
        // Set score text and text color
        textScore.setText(score + "");
        // Only positive scores get a plus, e.g. 7 shows "+7"; negatives keep their minus from the
        // plain text above, and zero uses the neutral colour.
        if (score > 0) {
            textScore.setText("+" + score);
            textScore.setTextColor(getColor(R.color.uxdata_textcolor_votes_positive));
        } else if (score < 0) {
            textScore.setTextColor(getColor(R.color.uxdata_textcolor_votes_negative));
        } else {
            textScore.setTextColor(getColor(R.color.uxdata_textcolor_votes_neutral));
        }
    }

    private int getColor(int id) {
        return context.getResources().getColor(id);
    }
}
