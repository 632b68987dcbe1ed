/*
 * Base activity that applies the day or night theme from the stored preference and exposes the
 * application as FlitsApp.
 */
package com.prirevio.flitsers;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public abstract class FlitsersNederlandActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so views built during creation use the chosen
        // theme.
        setTheme(FlitsApp.Settings.isNightMode() ? R.style.Theme_FlitsControle_Night : R.style.Theme_FlitsControle);
        super.onCreate(savedInstanceState);
    }

    protected FlitsApp getFlitsApplication() {
        return (FlitsApp) getApplication();
    }
}
