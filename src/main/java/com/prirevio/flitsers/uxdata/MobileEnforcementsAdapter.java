/*
 * Feeds a ListView with rows for a MobileEnforcement array, styling each road label like a road
 * sign. getCount, getItem, setItems, clear and sort all reach the array under a private lock. None
 * of them notify the list, so the caller must call notifyDataSetChanged after changing the data.
 * getView reuses recycled rows through a ViewHolder kept in the row tag. It hands the road, hmp
 * and score fields to helpers that choose a background, trim the text length and colour the score.
 */
package com.prirevio.flitsers.uxdata;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirevio.flitsers.R;
import com.prirevio.flitsers.api2.models.MobileEnforcement;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class MobileEnforcementsAdapter extends BaseAdapter {

    /**
     * Formats a parsed hmp with exactly one decimal, using the default locale's separator; e.g. 12
     * becomes "12.0" and 3.456 becomes "3.5".
     */
    private static final NumberFormat HMP_FORMAT = new DecimalFormat("0.0");

    private Context context;
    private LayoutInflater layoutInflater;
    private MobileEnforcement[] items;
    /**
     * Guards the items reference and in-place sorting; every method that reads or changes the
     * array takes it.
     */
    private Object lock;

    public MobileEnforcementsAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // Starts empty so that getCount returns 0 before any data is set.
        items = new MobileEnforcement[0];
        lock = new Object();
    }

    @Override
    public int getCount() {
        synchronized (lock){
            return items.length;
        }
    }

    @Override
    public MobileEnforcement getItem(int position) {
        synchronized (lock){
            return items[position];
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes after sort or setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder views;

        // A row is inflated only when no recycled view is offered; otherwise the tagged holder is
        // reused.
        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.li_mobile_enforcement, parent, false);
            views = new ViewHolder();
            views.textRoad = (TextView) convertView.findViewById(R.id.textRoad);
            views.textHmp = (TextView) convertView.findViewById(R.id.textHectometer);
            views.textTownsBetween = (TextView) convertView.findViewById(R.id.textPlacesBetween);
            views.textScore = (TextView) convertView.findViewById(R.id.textVotes);
            views.textInformation = (TextView) convertView.findViewById(R.id.textInformation);
            convertView.setTag(views);
        } else {
            views = (ViewHolder)convertView.getTag();
        }

        MobileEnforcement item = getItem(position);
        displayRoad(views.textRoad, item.getRoad());
        displayHmp(views.textHmp, item.getHmp());
        views.textTownsBetween.setText(item.getTownsBetween());
        displayScore(views.textScore, item.getScore());
        views.textInformation.setText(item.getInformation());

        return convertView;
    }

    /**
     * Points at a fresh empty array; the list redraws only after notifyDataSetChanged.
     */
    public void clear(){
        synchronized (lock){
            items = new MobileEnforcement[0];
        }
    }

    public void setItems(MobileEnforcement[] items){
        synchronized (lock){
            this.items = items;
        }
    }

    /**
     * Sorts the stored array in place; because setItems keeps the caller's array reference, that
     * array sees the new order too.
     */
    public void sort(Comparator<MobileEnforcement> method) {
        synchronized (lock){
            Arrays.sort(items, method);
        }
    }

    private static class ViewHolder {
        TextView textRoad;
        TextView textHmp;
        TextView textTownsBetween;
        TextView textScore;
        TextView textInformation;
    }

    private void displayRoad(TextView textRoad, String road) {
        // A road starting with n or N gets the n sign with black text; anything else, an empty
        // string included, gets the a sign with white text.
        if(road.toLowerCase(Locale.US).startsWith("n")) {
            textRoad.setBackgroundResource(R.drawable.bg_sign_road_n);
            textRoad.setTextColor(Color.BLACK);
        } else { // Snelwegen & alles andere
            textRoad.setBackgroundResource(R.drawable.bg_sign_road_a);
            textRoad.setTextColor(Color.WHITE);
        }
        // Shows at most five characters: "N12345X" (length 7) becomes "N1234", while "A2" is shown
        // whole.
        textRoad.setText(road.length() > 4 ? road.substring(0, 5) : road);
    }

    private void displayHmp(TextView textHmp, String hmp) {
        try {
            // A numeric hmp is reformatted to one decimal; if parsing fails, the empty catch keeps
            // the raw string.
            hmp = HMP_FORMAT.format(Double.parseDouble(hmp));
        } catch(NumberFormatException nfe) {

        }
        // The result is then capped at six characters, so a formatted "1234.6" stays whole, while
        // "12345.6" becomes "12345.".
        textHmp.setText(hmp.length() > 5 ? hmp.substring(0, 6) : hmp);
    }

    private void displayScore(TextView textScore, int score) {
        // Set score text and text color
        textScore.setText(score + "");
        // Only positive scores get a plus, e.g. 7 shows "+7"; negatives keep their minus from the
        // plain text above.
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
