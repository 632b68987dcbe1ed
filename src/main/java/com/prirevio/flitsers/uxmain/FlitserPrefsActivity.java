/*
 * Shows the app's preference screen from an XML resource, in a day or night theme chosen from the
 * app settings, and reports the screen to analytics. The window background is taken from the
 * chosen theme's windowBackground attribute, and the home button closes the activity.
 */
package com.prirevio.flitsers.uxmain;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.prirevio.flitsers.FlitsApp;
import com.prirevio.flitsers.R;

public class FlitserPrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set theme
        final int theme = FlitsApp.Settings.isNightMode() ? R.style.Theme_FlitsControle_Night : R.style.Theme_FlitsControle;
        // The theme has to be set before super.onCreate so the window and its views are built with
        // it.
        setTheme(theme);

        super.onCreate(savedInstanceState);

        // Set title
        setTitle(R.string.preferences_title);

        // Add preferences
        addPreferencesFromResource(R.xml.preference_screen);

        // Set background for the preference dialogs
        getWindow().getDecorView().setBackgroundResource(getResourceFromAttr(android.R.attr.windowBackground));

        // Send screen to Analytics
        ((FlitsApp) getApplication()).getAnalytics().sendScreen("FlitserPrefsActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the screen instead of going through normal up
        // navigation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads one attribute from the current theme, so the result follows the theme set in onCreate;
     * it returns 0 when the attribute holds no resource, and recycle comes only after the id has
     * been read.
     */
    private int getResourceFromAttr(int attrFromActivity) {
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{ attrFromActivity });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }
}
