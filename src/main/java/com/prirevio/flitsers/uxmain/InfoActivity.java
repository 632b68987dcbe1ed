/*
 * Shows the app name with its installed version name on the info screen, reports the screen to
 * analytics and closes when the action bar's up arrow is pressed.
 */
package com.prirevio.flitsers.uxmain;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.prirevio.flitsers.FlitsersNederlandActivity;
import com.prirevio.flitsers.R;

public class InfoActivity extends FlitsersNederlandActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String version = "";
        // If the package lookup fails, version stays empty and the text is the app name followed
        // by a space.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        ((TextView) findViewById(R.id.textInfoVersion)).setText(getString(R.string.app_name) + " " + version);

        getFlitsApplication().getAnalytics().sendScreen("InfoActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity, returning to whatever is beneath it on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
