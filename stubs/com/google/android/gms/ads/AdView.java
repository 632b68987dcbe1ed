/*
 * Stand-in for Google Play services' AdView: Play services can't be had here.
 * It takes the ad slot's place in the layout and logs what the app asks of it; it shows no ads.
 * Like Google's, it is a ViewGroup as tall as the ad it holds: with none, the slot takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static final String LOG_TAG = "Ads";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i(LOG_TAG, "loadAd");
    }

    public void resume() {
        Log.i(LOG_TAG, "resume");
    }

    public void pause() {
        Log.i(LOG_TAG, "pause");
    }

    public void destroy() {
        Log.i(LOG_TAG, "destroy");
    }
}
