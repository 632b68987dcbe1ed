/*
 * Runs the app's main screen and wires up whichever of two navigation styles the inflated layout
 * contains. One is a tabbed ViewPager of three enforcement lists. The other is a navigation drawer
 * whose child items swap fragments into a placeholder. A banner ad and the options menu are set up
 * either way. mTitle and the mini dashboard's visibility are written to the instance state and
 * read back on recreation. Drawer clicks close the drawer and post the actual selection through
 * mHandler, whose pending work is dropped in onDestroy.
 */
package com.prirevio.flitsers.uxmain;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.prirevio.flitsers.FlitsApp;
import com.prirevio.flitsers.FlitsersNederlandActivity;
import com.prirevio.flitsers.R;
import com.prirevio.flitsers.navigation.DynamicMenu;
import com.prirevio.flitsers.navigation.DynamicMenuAdapter;
import com.prirevio.flitsers.navigation.DynamicMenuListView;
import com.prirevio.flitsers.uxdashboard.DashboardFragment;
import com.prirevio.flitsers.uxdashboard.DashboardService;
import com.prirevio.flitsers.uxdata.LocalEnforcementsListFragment;
import com.prirevio.flitsers.uxdata.MobileEnforcementsListFragment;
import com.prirevio.flitsers.uxdata.StaticEnforcementsListFragment;
import com.prirevio.flitsers.uxsubmit.SubmitActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class MainActivity extends FlitsersNederlandActivity
{
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private DynamicMenuListView mListNavigation;
	private DynamicMenuAdapter mNavigationAdapter;
	private String mTitle;
	
	private AdView adView;
	
	private ViewPager mFragmentPager;

	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);

		// If the bundle exists but has no "mTitle" entry, getString returns null, so the app name
		// is used instead.
		mTitle = (savedInstanceState == null) ? getString(R.string.app_name) : savedInstanceState.getString("mTitle");
		if(mTitle == null)
		{
			mTitle = getString(R.string.app_name);
		}
		// The overridden setTitle both stores mTitle and pushes it to the support action bar.
		setTitle(mTitle);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerMainActivity);
		mListNavigation = (DynamicMenuListView) findViewById(R.id.listNavigationDrawer);
		mFragmentPager = (ViewPager) findViewById(R.id.layoutFragmentPager);
		mMiniDashboardView = findViewById(R.id.layout_mini_dashboard);
		
		// Each part is set up only when its views exist in the inflated layout, so one layout can
		// offer the pager, another the drawer.
		if(mFragmentPager != null)
		{
			initializeFragmentPagerLayout();
		}

		if(mDrawerLayout != null && mListNavigation != null)
		{
			initializeDrawerlayout(savedInstanceState);
		}
		
		// Create the adView.
		adView = (AdView)findViewById(R.id.ad);
		// The ad's lifecycle follows the activity: resumed in onResume, paused in onPause,
		// destroyed in onDestroy.
		adView.loadAd(new AdRequest.Builder().build());
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		if(mDrawerToggle != null)
		{
			// This runs after state restoration, so the drawer indicator matches whether the
			// drawer came back open or closed.
			mDrawerToggle.syncState();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Resume the AdView.
		adView.resume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pause the AdView.
		adView.pause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Destroy the AdView.
		adView.destroy();

		// Drop a drawer selection that is still waiting for the drawer to close
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (mDrawerToggle != null)
		{
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("mTitle", mTitle);
		// This is true when the current layout has no drawer, so no drawer fragment was ever
		// placed. If the activity is recreated with a drawer layout, initializeDrawerlayout sees
		// the flag and selects the first item instead of relying on a restored fragment.
		outState.putBoolean("selectInitialDrawerItem", (mDrawerLayout == null || mListNavigation == null));
		// With no mini dashboard view, GONE is saved, which is also the default used when reading
		// it back.
		outState.putInt("layoutMiniVisibility", (mMiniDashboardView != null) ? mMiniDashboardView.getVisibility() : View.GONE);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.uxmain_menu_main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (mDrawerLayout != null)
		{
			// Every action item is hidden while the drawer is open. The drawer toggle's open and
			// close callbacks invalidate the menu so this runs again.
			boolean drawerOpen = mDrawerLayout.isDrawerOpen(mListNavigation);
			for(int i = 0; i < menu.size(); i++)
			{
				menu.getItem(i).setVisible(!drawerOpen);
			}

			return super.onPrepareOptionsMenu(menu);
		}
		else
		{
			return super.onPrepareOptionsMenu(menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true; anything unmatched is left to the superclass.
		boolean result = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				getFlitsApplication().getAnalytics().sendUiEvent("MainActivity[ToggleDrawer]", null);
				// The home button is enabled only in initializeDrawerlayout, so this branch runs
				// with the drawer in place.
				if(mDrawerLayout.isDrawerOpen(mListNavigation))
				{
					mDrawerLayout.closeDrawer(mListNavigation);
				}
				else
				{
					mDrawerLayout.openDrawer(mListNavigation);
				}
				break;
			}
			
			case R.id.menu_main_submit:
			{
				getFlitsApplication().getAnalytics().sendUiEvent("MainActivity[OptionSubmit]", null);
				showSubmitOptions();
				break;
			}

			case R.id.menu_main_settings:
			{
				getFlitsApplication().getAnalytics().sendUiEvent("MainActivity[OptionSettings]", null);
				startActivity(new Intent(this, FlitserPrefsActivity.class));
				break;
			}

			case R.id.menu_main_feedback:
			{
				getFlitsApplication().getAnalytics().sendUiEvent("MainActivity[OptionFeedback]", null);
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://feedback.example/community"));
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					// Without an app that can open the link, startActivity throws, and a short
					// toast is shown instead.
					Toast.makeText(this, getString(R.string.error_no_browser), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			
			case R.id.menu_main_about:
			{
				getFlitsApplication().getAnalytics().sendUiEvent("MainActivity[OptionAbout]", null);
				startActivity(new Intent(this, InfoActivity.class));
				break;
			}
	        case R.id.menu_main_closeAll:
	        {
				getFlitsApplication().getAnalytics().sendUiEvent("MainActivity[OptionCloseAll]", null);
	            // The dashboard service is stopped before the activity finishes, so neither keeps
	            // running.
	            stopService(new Intent(this, DashboardService.class));
	            finish();
	            break;
	        }
			default:
			{
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}
	
	@Override
	public void setTitle(CharSequence title)
	{
		// mTitle holds the chosen screen title so it can be shown again when the drawer closes and
		// saved in the instance state.
		mTitle = title.toString();
		
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public void setTitle(int titleId)
	{
		setTitle(getString(titleId));
	}
	
	/**
	 * Supplies the three pager tabs. The order of TITLES must match the order of fragments
	 * returned by getItem.
	 */
	private static class MainActivityFragmentAdapter extends FragmentStatePagerAdapter
	{
		private static final int[] TITLES = new int[] { R.string.navigation_list_mobile, R.string.navigation_list_local, R.string.navigation_list_static };
		
		private Context context;
		
		public MainActivityFragmentAdapter(FragmentManager fm, Context context)
		{
			super(fm);
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Position 0 gives the mobile list and 1 the local list. Any other position gives the
			// static list, which is position 2 given getCount of 3.
			return (position == 0) ? new MobileEnforcementsListFragment() : ((position == 1) ? new LocalEnforcementsListFragment() : new StaticEnforcementsListFragment());
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Locale.US keeps the upper-casing the same whatever the device locale.
			return context.getString(TITLES[position]).toUpperCase(Locale.US);
		}
	}
	
	private MainActivityFragmentAdapter mAdapter;
	private View mMiniDashboardView;

	private void initializeFragmentPagerLayout()
	{
		mAdapter = new MainActivityFragmentAdapter(getSupportFragmentManager(), this);
		mFragmentPager.setAdapter(mAdapter);
		
		ViewPager.OnPageChangeListener pcListener = new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// getItem builds a new fragment only to read its class name. For page 0, for
				// example, the reported screen is
				// "MobileEnforcementsListFragment+DashboardFragment".
				getFlitsApplication().getAnalytics().sendScreen(
						mAdapter.getItem(position).getClass().getSimpleName() + "+DashboardFragment");
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{ }
			@Override
			public void onPageScrollStateChanged(int state)
			{ }
		};
		mFragmentPager.setOnPageChangeListener(pcListener);
		// ViewPager does not call onPageSelected for the page shown at start, so the first page is
		// reported by hand.
		pcListener.onPageSelected(0);
	}
	
	private void initializeDrawerlayout(Bundle savedInstanceState)
	{
		mDrawerLayout.setDrawerShadow(R.drawable.navigation_drawer_shadow, Gravity.START);

		// The drawer's items always come from the app-wide navigation menu.
		mNavigationAdapter = new DynamicMenuAdapter(this)
		{
			@Override
			public DynamicMenu getNavigation()
			{
				return FlitsApp.Navigation.getGlobalNavigation();
			}
		};

		mListNavigation.setAdapter(mNavigationAdapter);

		mListNavigation.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id)
			{
				// The drawer starts closing right away, and the fragment swap is posted to run 250
				// ms later. Returning true marks the click as handled.
				mDrawerLayout.closeDrawer(mListNavigation);
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						selectNavItem(groupPosition, childPosition);
					}
				}, 250);
				
				return true;
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// When opened, the drawer shows the app name by writing to the action bar directly,
		// leaving mTitle untouched. onDrawerClosed then puts mTitle back.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.uxmain_ic_drawer, R.string.navdrawer_open, R.string.navdrawer_close)
		{
			@Override
			public void onDrawerClosed(View view)
			{
				getSupportActionBar().setTitle(mTitle);

				// calling onPrepareOptionsMenu() to show action bar icons
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				getSupportActionBar().setTitle(R.string.app_name);

				// calling onPrepareOptionsMenu() to hide action bar icons
				supportInvalidateOptionsMenu();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// On a fresh start the first child of the first group is selected. On recreation only the
		// mini dashboard visibility is restored, plus a selection when the saved flag says the
		// previous layout had no drawer.
		if(savedInstanceState == null)
		{
			selectNavItem(0, 0);
		}
		else
		{
			mMiniDashboardView.setVisibility(savedInstanceState.getInt("layoutMiniVisibility", View.GONE));
			if(savedInstanceState.getBoolean("selectInitialDrawerItem", false))
			{
				selectNavItem(0, 0);
			}
		}
		
		// Tapping the mini dashboard selects the first child of the first group.
		mMiniDashboardView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectNavItem(0, 0);
			}
		});

		// On first run the drawer opens so its contents are visible.
		if(FlitsApp.Settings.isFirstRun(this))
		{
			mDrawerLayout.openDrawer(mListNavigation);
		}
	}

	/**
	 * Turns a drawer position into a shown screen. It instantiates the item's fragment by class
	 * name, reports the class's simple name as the screen, and replaces the placeholder's content.
	 * It then checks the matching list row, sets the title and updates the mini dashboard. It
	 * always returns true.
	 */
	private boolean selectNavItem(int groupPosition, int childPosition)
	{
		DynamicMenu.Item selectedItem = (DynamicMenu.Item) mNavigationAdapter.getChild(groupPosition, childPosition);
		Fragment f = Fragment.instantiate(this, selectedItem.getFragmentName());
		
		String screenName = f.getClass().getSimpleName();
		getFlitsApplication().getAnalytics().sendScreen(screenName);
		
		if (f != null)
		{
			// commitAllowingStateLoss lets the commit go through even if it runs from the delayed
			// drawer callback after the state has already been saved.
			getSupportFragmentManager().beginTransaction().replace(R.id.placeholderMainActivity, f).commitAllowingStateLoss();
		}

		// The expandable list checks rows by flat position, so the group/child pair is packed
		// first and then converted.
		mListNavigation.setItemChecked(
				mListNavigation.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)),
				true);
		
		setTitle(selectedItem.getTitleResId());
		
		// The mini dashboard is hidden only while DashboardFragment itself is shown, and is
		// visible for every other screen.
		if(screenName.equals(DashboardFragment.class.getSimpleName()))
		{
			mMiniDashboardView.setVisibility(View.GONE);
		}
		else
		{
			mMiniDashboardView.setVisibility(View.VISIBLE);
		}
		
		return true;
	}

	private void showSubmitOptions()
	{
		// Offers two submission kinds. The chosen index decides which type is passed to
		// SubmitActivity.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.submit_title));
		
		CharSequence[] options = new CharSequence[] { getString(R.string.submit_mobile), getString(R.string.submit_local) };
		dialog.setItems(options, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(MainActivity.this, SubmitActivity.class);
				// Index 0 is the first option (mobile) and index 1 is the second (local), matching
				// the order of the options array.
				if(which == 0)
				{
					intent.putExtra(SubmitActivity.SUBMIT_TYPE, SubmitActivity.TYPE_MOBILE);
				}
				else if(which == 1)
				{
					intent.putExtra(SubmitActivity.SUBMIT_TYPE, SubmitActivity.TYPE_LOCAL);
				}
				startActivity(intent);
			}
		}).create().show();
	}
}
