/*
 * Feeds a ListView with one row per element of a LocalEnforcement array. setItems swaps the whole
 * array under a private lock that getCount and getItem also take, and it does not notify the list,
 * so the caller must call notifyDataSetChanged for the list to redraw. getView reuses recycled
 * rows through a ViewHolder kept in the row's tag. It fills in the location and description text
 * and passes the score to displayScore, which picks the sign and colour resource.
 */
package com.prirevio.flitsers.uxdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirevio.flitsers.R;
import com.prirevio.flitsers.api2.models.LocalEnforcement;

public class LocalEnforcementsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private LocalEnforcement[] items;
    /**
     * Monitor guarding the items reference: setItems replaces the reference while holding it, and
     * getCount and getItem read the reference while holding it.
     */
    private Object lock;

    public LocalEnforcementsAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // Starts as an empty array so that getCount returns 0 before the first setItems call
        // instead of failing on null.
        items = new LocalEnforcement[0];
        lock = new Object();
    }

    @Override
    public int getCount() {
        synchronized (lock){
            return items.length;
        }
    }

    @Override
    public LocalEnforcement getItem(int position) {
        synchronized (lock){
            return items[position];
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever the array is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder views;

        // A new row is inflated only when the ListView offers no recycled view; otherwise the
        // holder stored in the tag skips the findViewById lookups.
        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.li_local_enforcement, parent, false);
            views = new ViewHolder();
            views.textGeo = (TextView) convertView.findViewById(R.id.textGeo);
            views.textInfo = (TextView) convertView.findViewById(R.id.textInfo);
            views.textScore = (TextView) convertView.findViewById(R.id.textVotes);
            convertView.setTag(views);
        } else {
            views = (ViewHolder)convertView.getTag();
        }

        LocalEnforcement item = getItem(position);

        String geo = item.getTown();
        // The area is appended only when both parts are non-empty, e.g. town "Delft" and area
        // "Zuid" give "Delft, Zuid", while an empty town leaves the text empty rather than ",
        // Zuid".
        if(geo.length() > 0 && item.getArea().length() > 0) {
            geo += ", " + item.getArea();
        }
        views.textGeo.setText(geo);

        views.textInfo.setText(item.getShortDescription());
        displayScore(views.textScore, item.getScore());

        return convertView;
    }

    public void setItems(LocalEnforcement[] items){
        synchronized (lock){
            this.items = items;
        }
    }

    private static class ViewHolder {
        TextView textGeo;
        TextView textInfo;
        TextView textScore;
    }

    private void displayScore(TextView textScore, int score) {
        // Set score text and text color
        textScore.setText(score + "");
        // Positive scores get an explicit plus, e.g. 3 shows "+3"; negatives keep the minus from
        // the plain text set above, and 0 shows "0" in the neutral colour.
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
