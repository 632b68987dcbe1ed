/*
 * Groups static enforcements by area for an expandable list: each distinct area becomes a group,
 * in order of first appearance, and its enforcements become that group's children in input order.
 * setItems rebuilds three structures together: the ordered area list, a set of areas already seen,
 * and a map from area to its enforcements. Every read that touches the data locks the same map
 * object that setItems locks, so a read never sees a half-built rebuild. Row views keep their
 * child views in holders stored as the view tag.
 */
package com.prirevio.flitsers.uxdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.prirevio.flitsers.R;
import com.prirevio.flitsers.csvlists.StaticEnforcement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class StaticEnforcementsAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Index in this list is the group position.
     */
    private List<String> areas;
    /**
     * Used only to keep areas free of duplicates with a constant-time check.
     */
    private HashSet<String> uniqueAreas;
    /**
     * Every area in the areas list has a non-empty list here, so getChildrenCount and getChild
     * always find an entry for a valid group.
     */
    private HashMap<String, List<StaticEnforcement>> items;

    public StaticEnforcementsAdapter(Context context) {
        this.context = context;
        areas = new ArrayList<String>(32);
        uniqueAreas = new HashSet<String>();
        items = new HashMap<String, List<StaticEnforcement>>();
    }

    @Override
    public int getGroupCount() {
        // Locks on the map because setItems locks the same object while clearing and refilling.
        synchronized (items) {
            return areas.size();
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        synchronized (items) {
            // groupPosition must be below getGroupCount(), or the list lookup throws.
            String key = areas.get(groupPosition);
            return items.get(key).size();
        }
    }

    @Override
    public String getGroup(int groupPosition) {
        synchronized (items) {
            return areas.get(groupPosition);
        }
    }

    @Override
    public StaticEnforcement getChild(int groupPosition, int childPosition) {
        synchronized (items) {
            String key = areas.get(groupPosition);
            return items.get(key).get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and change when the data changes, which is why hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.li_area, parent, false);
            holder = new GroupViewHolder();
            holder.textAreaName = (TextView) convertView.findViewById(R.id.textHeadingTitle);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Upper-casing with a fixed US locale keeps the heading the same whatever the device
        // language, e.g. an "i" in an area name always becomes "I".
        holder.textAreaName.setText(getGroup(groupPosition).toUpperCase(Locale.US));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.li_static_enforcement, parent, false);
            holder = new ChildViewHolder();
            holder.textMaxSpeed = (TextView) convertView.findViewById(R.id.textMaxSpeed);
            holder.textName = (TextView) convertView.findViewById(R.id.textStreetName);
            holder.textShortDesc = (TextView) convertView.findViewById(R.id.textTownName);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Set text on views; max speed is stored in m/s and shown in km/h
        StaticEnforcement item = getChild(groupPosition, childPosition);
        // For example, 13.89 m/s times 3.6 is 50.004, which rounds to 50.
        holder.textMaxSpeed.setText("" + ((int) Math.round(item.getMaxSpeed() * 3.6)));
        holder.textName.setText(item.getName());
        holder.textShortDesc.setText(item.getShortDescription());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Clears and rebuilds all grouping; callers must call notifyDataSetChanged afterwards to
     * redraw. For example, areas [North, South, North] give groups North and South, with North
     * holding the first and third items in that order.
     */
    public void setItems(StaticEnforcement[] items) {
        synchronized (this.items) {
            // Reset the data
            this.areas.clear();
            this.uniqueAreas.clear();
            this.items.clear();

            // Add items
            for (StaticEnforcement item : items) {
                String area = item.getArea();

                if (!uniqueAreas.contains(area)) {
                    this.areas.add(area);
                    uniqueAreas.add(area);
                }

                if (!this.items.containsKey(area)) {
                    this.items.put(area, new ArrayList<StaticEnforcement>());
                }

                this.items.get(area).add(item);
            }
        }
    }

    /**
     * Holders cache the views found at inflation, so findViewById runs once per inflated row
     * rather than on every bind.
     */
    private static class GroupViewHolder {
        public TextView textAreaName;
    }

    private static class ChildViewHolder {
        public TextView textMaxSpeed;
        public TextView textName;
        public TextView textShortDesc;
    }
}
