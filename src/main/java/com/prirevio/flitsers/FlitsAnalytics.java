/*
 * Forwards screen views, UI-action events and timings to a Tracker, building and sending one hit
 * per call; sendScreen sets the tracker's screen name before sending its screen-view hit.
 */
package com.prirevio.flitsers;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Hands screens, UI events and timings to the analytics tracker, one hit per call.
 */
public final class FlitsAnalytics {

    private Tracker tracker;

    public FlitsAnalytics(Tracker tracker) {
        this.tracker = tracker;
    }

    public void sendScreen(String screenName) {
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendUiEvent(String action, String label) {
        // Every event goes under the fixed category "ui_action", and only the action and label
        // come from the caller.
        tracker.send(new HitBuilders.EventBuilder("ui_action", action).setLabel(label).build());
    }

    public void sendTiming(String category, String name, long millis) {
        tracker.send(new HitBuilders.TimingBuilder(category, name, millis).build());
    }
}
