package com.quasatec.help_me.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

import com.quasatec.help_me.R;

/**
 * The main screen's drawer, inflated from activity_main_slide. Its toggle sits on the action bar.
 */
public class FragmentNavigationDrawer extends DrawerLayout
{
	private ActionBarDrawerToggle drawerToggle;
	
	/** The drawer's callback into the host, also reached through the settings' upgrade dialog. */
	public interface ListOnClickListener
	{
		public void listOnClick(int position, int returnPage);
	}
	
	public FragmentNavigationDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setupDrawerConfiguration()
	{
		Activity activity = (Activity) getContext();
		setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		drawerToggle = new ActionBarDrawerToggle(activity, this, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		setDrawerListener(drawerToggle);
		
		// The toggle shows on the home button, and its taps reach onOptionsItemSelected
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}
	
	public ActionBarDrawerToggle getDrawerToggle()
	{
		return drawerToggle;
	}
}
