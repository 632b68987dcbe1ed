/*
 * Hosts the report screen, where an action-bar drop-down picks between two report types and the
 * matching fragment fills the submitFragment container. onCreate builds the drop-down and selects
 * an entry. That selection drives onNavigationItemSelected, which updates the title and swaps in
 * the fragment. The chosen index is saved so a recreated screen reopens on the same type.
 */
package com.prirevio.flitsers.uxsubmit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirevio.flitsers.FlitsersNederlandActivity;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.uxmain.MainActivity;

public class SubmitActivity extends FlitsersNederlandActivity implements ActionBar.OnNavigationListener {

    /**
     * Intent extra key for the type to open on. Its value is used directly as the drop-down index.
     */
    public static final String SUBMIT_TYPE = "com.prirevio.flitsers.SubmitActivity.SubmitType";
    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_LOCAL = 1;
    private String[] submitOptions;
    private TextView submitTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_submit);


        // Order matters here: index 0 is the mobile entry and index 1 the local one, matching
        // TYPE_MOBILE and TYPE_LOCAL.
        submitOptions = new String[]{
                getString(R.string.submit_mobile),
                getString(R.string.submit_local),
        };
        submitTitle = (TextView)findViewById(R.id.submitTitle);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ArrayAdapter<String> navList = new ArrayAdapter<String>(
                getSupportActionBar().getThemedContext(),
                R.layout.support_simple_spinner_dropdown_item,
                android.R.id.text1,
                submitOptions);
        getSupportActionBar().setListNavigationCallbacks(navList, this);
        // A saved index wins over the intent extra, and with neither present the extra defaults to
        // TYPE_MOBILE. The key read here is the same literal written in onSaveInstanceState.
        getSupportActionBar().setSelectedNavigationItem(savedInstanceState != null ? savedInstanceState.getInt("getSupportActionBar().getSelectedNavigationIndex()" ) : getIntent().getIntExtra(SUBMIT_TYPE, TYPE_MOBILE));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("getSupportActionBar().getSelectedNavigationIndex()", getSupportActionBar().getSelectedNavigationIndex());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes the activities above an existing MainActivity, so Up returns to it
            // rather than stacking a new copy.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        String frgTag = "fragment-" + itemPosition;
        submitTitle.setText(getString(R.string.submit_title) + " - " + submitOptions[itemPosition]);
        // If a fragment with this tag is already attached, as when the fragment manager restores
        // it after recreation, only the title is refreshed and no second fragment is added.
        if(getSupportFragmentManager().findFragmentByTag(frgTag) != null)return true;

        Fragment frg = null;
        switch (itemPosition){
            case TYPE_MOBILE: frg = new SubmitMobileFragment(); break;
            case TYPE_LOCAL: frg = new SubmitLocalFragment(); break;
        }
        // An index matching neither type leaves frg null, and the selection is reported as not
        // handled.
        if(frg != null){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.submitFragment, frg, frgTag);
            ft.commit();
            getFlitsApplication().getAnalytics().sendScreen(frg.getClass().getSimpleName());
        }
        else return false;
        return true;
    }
}
