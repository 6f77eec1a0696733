/*
 * Runs the main screen: a navigation drawer whose five entries either show a page in the content
 * frame (entries 0 and 4) or run an action (the prime purchase dialog, sending device info,
 * opening the store listing). On create it loads two saved flags, starts a license check through
 * AppHandler when the retry flag is set, and shows a banner ad only while the prime flag is false.
 * When the license, inventory and purchase callbacks confirm or deny prime, they record it through
 * enablePrimeUpgrade, which saves both flags so the next launch can skip the check and the ad. On
 * destroy it releases the ad and the helper, then starts or stops ServiceMain according to the
 * saved enable preference.
 */
package com.quasatec.help_me;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasatec.help_me.utils.AppHandler;
import com.quasatec.help_me.utils.C;
import com.quasatec.help_me.utils.FragmentNavigationDrawer;
import com.quasatec.help_me.utils.Inventory;
import com.quasatec.help_me.utils.Purchase;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class ActivityMain extends FragmentActivity implements AppHandler.OnLicenseCheckFinishedListener, AppHandler.OnQueryInventoryFinishedListener, 
AppHandler.OnPurchaseFinishedListener, FragmentNavigationDrawer.ListOnClickListener
{
	// Purchase:
	private static final String SKU_PRIME_UPDATE = "prime_features";
	/**
	 * Helper for the license check, billing, file logging and error logs; onDestroy sets it to
	 * null, and onQueryInventoryFinished treats null as a callback that arrived after destruction.
	 */
	private AppHandler appHandler;
	/**
	 * cHelpMeOk becomes true once prime is confirmed; it hides the ad and makes purchase requests
	 * just report that the item is owned. cHelpMeOkCheckReTry decides whether onCreate runs the
	 * license check; enablePrimeUpgrade always stores the two as opposites.
	 */
	private boolean cHelpMeOk, cHelpMeOkCheckReTry;
	
	// List:
	private ListNaviAdapter listAdapter;
	/**
	 * Entries are indexed by drawer position, so their order must match titles and the adapter's
	 * icon list.
	 */
	private ArrayList<FragmentNavItem> drawerNavItems;
	private ListView lvDrawer;
	private String[] titles;
	/**
	 * Index of the last selected drawer entry; the adapter highlights this row, and it is updated
	 * even for the action entries 1 to 3.
	 */
	private int currentPosition = 0;
	
	// Fragments:
	private FragmentNavigationDrawer mDrawerLayout;
	
	// Dialog:
	private AlertDialog alert;
	
	// Save Data:
	private SharedPreferences prefs;
	/**
	 * Shared editor used by deleteOldLogs; enablePrimeUpgrade obtains its own.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * Posts the delayed drawer close from onResume.
	 */
	private Handler handler = new Handler();
	private AdView adView;
	/**
	 * Assigned only together with adView, so it is non-null whenever adView is, which onDestroy
	 * relies on.
	 */
	private LinearLayout layoutAds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_slide);
		
		try{
		prefs = getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
		// Same preference file as prefs; BootReceiver reads the enable flag from this file too.
		editor = getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE).edit();
		// Defaults for a fresh install: not prime, and the license check should run.
		cHelpMeOk = prefs.getBoolean("cHelpMeOk", false);
		cHelpMeOkCheckReTry = prefs.getBoolean("cHelpMeOkCheckReTry", true);
		
		appHandler = new AppHandler(this);
		// Needs prefs and appHandler, so it must run after both are set.
		deleteOldLogs();
		
		// init list items
		titles = new String[]{getString(R.string.settings), getString(R.string.update_prime), getString(R.string.email), 
				getString(R.string.rate) , getString(R.string.about_app)};
		drawerNavItems = new ArrayList<FragmentNavItem>();
		// The adapter draws its own copy of titles plus a matching icon list, so all three must
		// stay the same length and order.
		listAdapter = new ListNaviAdapter(this, R.layout.list_navi, titles);
		mDrawerLayout = (FragmentNavigationDrawer) findViewById(R.id.drawer_layout);
		lvDrawer = (ListView) findViewById(R.id.left_drawer);
		
		/** Setup your drawer item */
		addNavItem(0, FragmentSettings.class);
		// Positions 1 to 3 get no fragment class: selectDrawerItem handles them as actions and
		// never instantiates them.
		addNavItem(1, null);
		addNavItem(2, null);
		addNavItem(3, null);
		addNavItem(4, FragmentAboutMe.class);
		
		// Once prime is confirmed the retry flag is false and no check runs on later launches.
		if(cHelpMeOkCheckReTry)
			appHandler.checkLicense(this);
		
		try
		{
			//*** Show Admob:
			if(!cHelpMeOk)
			{
				// The banner is shown only to non-prime users; a failure here is logged and the
				// rest of onCreate still runs.
				adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
				layoutAds = (LinearLayout)findViewById(R.id.main_settings);
				layoutAds.addView(adView);
				adView.loadAd(new AdRequest());
			}
		}catch(Exception ex) {appHandler.saveErrorLog(null, ex);}
		
		/** Set the adapter for the list view */
        lvDrawer.setAdapter(listAdapter);
        /** Set the list's click listener */
        lvDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
				selectDrawerItem(position);
			}
        });
        
		// Only on first creation is entry 0 shown; after recreation the fragment manager restores
		// the page that was showing.
		if(savedInstanceState == null)
			selectDrawerItem(currentPosition);
        
        if(mDrawerLayout != null)
        {
			mDrawerLayout.setupDrawerConfiguration();
			// The drawer opens on first launch; onResume closes it again after a short delay.
			if (savedInstanceState == null)
			    mDrawerLayout.openDrawer(Gravity.START);
		}
		}catch(Exception ex){appHandler.saveErrorLog(null, ex);}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if(mDrawerLayout != null)
		if(mDrawerLayout.isDrawerOpen(lvDrawer))
		{
			 // If the drawer is open when the activity resumes, for example right after onCreate
			 // opened it, it is closed 800 ms later.
			 handler.postDelayed(new Runnable()
			 {
	             @Override
	             public void run() 
	             {
	                 mDrawerLayout.closeDrawer(Gravity.START);
	             }
	         }, 800);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy() 
	{
		//*** Destroy Admob
		try
		{
			if(adView != null)
			{
				adView.removeAllViews();
				adView.destroy();
				layoutAds.removeView(adView);
			}
		}catch(Exception ex){ex.printStackTrace();}

		try
		{
			if(appHandler != null)
			{
				appHandler.close();
				// Clearing the reference lets a later inventory callback see that the activity is
				// gone.
				appHandler = null;
			}

		}catch(Exception ex){ex.printStackTrace();}

		if (alert != null) 
		{
			if (alert.isShowing()) 
			{
				alert.dismiss();
			}
		}
		
		// Leaving the screen applies the user's enable choice to ServiceMain; with no stored value
		// the service is stopped.
		boolean cBoxEnableHelpMe = prefs.getBoolean("cBoxEnableHelpMe", false);
		
		if (cBoxEnableHelpMe) 
		{
			startService(new Intent(this, ServiceMain.class));
		}
		else 
		{
			stopService(new Intent(this, ServiceMain.class));
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;
		
		// Back closes an open drawer first; otherwise it returns to the settings page from any
		// other page, and only on settings does the default handling run.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back:
			/* The drawer should be closed with back key. */
			if(mDrawerLayout != null)
				if(mDrawerLayout.isDrawerOpen(lvDrawer))
				{
					mDrawerLayout.closeDrawer(Gravity.START);
					handled = true;
				}
				else
				{
					// Go back to the settings page if another page is shown
					FragmentManager mFragmentManager = getSupportFragmentManager();
					// This lookup works because selectDrawerItem tags each fragment with its
					// class's simple name.
					Fragment fragment = mFragmentManager.findFragmentByTag(FragmentSettings.class.getSimpleName());
					
					if(fragment == null)
					{
						selectDrawerItem(0);
						handled = true;
					}
					else
						handled = super.onKeyDown(keyCode, event);
				}
			else
				handled = super.onKeyDown(keyCode, event);
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Open or Close drawer
			if(mDrawerLayout != null)
				if(mDrawerLayout.isDrawerOpen(lvDrawer))
				{
					mDrawerLayout.closeDrawer(Gravity.START);
					handled = true;
				}
				else
				{
					mDrawerLayout.openDrawer(Gravity.START);
					handled = true;
				}
			else
				handled = super.onKeyDown(keyCode, event);
		}
		else
			handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		appHandler.writeToFile("ActivityMain>onActivityResult: " + requestCode + "," + resultCode + "," + data);
		// The helper gets the first chance at the result; if it returns false, the default
		// handling runs.
		if(appHandler != null)
			// Pass on the activity result to the helper for handling:
			if (!appHandler.handleActivityResult(requestCode, resultCode, data))
				// not handled, so handle it or pass to superclass
				super.onActivityResult(requestCode, resultCode, data);
			else
				appHandler.writeToFile("ActivityMain>onActivityResult handled by IABUtil.");
	}
	
	@Override
	public void onLicenseCheckFinished(int response, String errorMsg) 
	{
		// Codes 3 and 199 are shown to the user as errors, and 199 also clears prime; 99 confirms
		// prime; any other code is logged as a successful setup and followed by an asynchronous
		// inventory query whose result arrives in onQueryInventoryFinished.
		if(response == 3)
		{
			appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: " + response + "/" + errorMsg);
			
			alert("In-App Purchase checking error: " + errorMsg);
		}
		else if(response == 199)
		{
			appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: " + response + "/" + errorMsg);
			
			enablePrimeUpgrade(false);
			alert("In-App Purchase checking error: " + errorMsg);
		}
		else if(response == 99)
		{
			appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: PRIME_USER");
			
			alert(new StringBuilder(getString(R.string.prime_purchase_verified)).append(", ")
					.append(getString(R.string.all_feature_unlocked)).toString());
			
			enablePrimeUpgrade(true);
		}
		else
		{
			appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: Setup successful");
			
			// Query inventory
			appHandler.queryInventoryAsync(true, null, this);
		}
	}
	
	@Override
	public void onQueryInventoryFinished(int result, Inventory inv) 
	{
		// Have we been disposed of in the meantime?
		if(appHandler == null)
		{
			enablePrimeUpgrade(false);
		}
		else
		{
			// Is it a failure?
			if(result != 0)
			{
				appHandler.writeToFile("ActivityMain>onQueryInventoryFinished: Failed to query inventory: " + result);
				enablePrimeUpgrade(false);
			}
			else
			{
				// Does the user have the premium upgrade?
				if((inv != null) && (inv.getPurchase(SKU_PRIME_UPDATE) != null))
				{
					appHandler.writeToFile("ActivityMain>onQueryInventoryFinished: SKU_PRIME_UPDATE found");
					
					//item purchased
					alert(new StringBuilder(getString(R.string.prime_purchase_verified)).append(", ")
							.append(getString(R.string.all_feature_unlocked)).toString());
					enablePrimeUpgrade(true);
				}
				else
					appHandler.writeToFile("ActivityMain>onQueryInventoryFinished: Query inventory was successful");
			}
		}
	}
	
	@Override
	public void onPurchaseFinished(int result, Purchase purchase) 
	{
		appHandler.writeToFile("ActivityMain>onPurchaseFinished: " + result + ", purchase: " + purchase);
		if(appHandler != null)
		{
			// 7: item already owned
			if(result == 7)
			{
				appHandler.writeToFile("ActivityMain>onPurchaseFinished: Error purchasing: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
				alert(new StringBuilder(getString(R.string.prime_purchase_verified)).append(", ")
						.append(getString(R.string.all_feature_unlocked)).toString());
				enablePrimeUpgrade(true);
			}
			else
				if(result != 0)
				{
					appHandler.writeToFile("ActivityMain>onPurchaseFinished: Error purchasing: " + result);
					alert(new StringBuilder(getString(R.string.purchase_cancel)).append(": ").append(result).toString());
				}
				else
				{
					appHandler.writeToFile("ActivityMain>onPurchaseFinished: Purchase successful.");
					
					// A zero result requires a non-null purchase; only the prime SKU unlocks
					// features, and a purchase of any other SKU is only logged.
					if(purchase.getSku().equals(SKU_PRIME_UPDATE))
					{
						appHandler.writeToFile("ActivityMain>onPurchaseFinished: SKU_PRIME_UPDATE");
						
						// bought the premium upgrade!
						alert(new StringBuilder(getString(R.string.purchase_successful_msg)).append(", ")
								.append(getString(R.string.all_feature_unlocked)).toString());
						enablePrimeUpgrade(true);
					}
				}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean doHandle;
		
		// The drawer toggle gets the first chance to handle the action-bar home button.
		if(mDrawerLayout != null)
			if(mDrawerLayout.getDrawerToggle().onOptionsItemSelected(item))
				doHandle = true;
			else
				doHandle = super.onOptionsItemSelected(item);
		else
			doHandle = super.onOptionsItemSelected(item);
		
		return doHandle;
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) 
	{
        super.onPostCreate(savedInstanceState);
        if(mDrawerLayout != null)
			mDrawerLayout.getDrawerToggle().syncState();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if(mDrawerLayout != null)
			mDrawerLayout.getDrawerToggle().onConfigurationChanged(newConfig);
	}
	
	
	// Prime purchase from the drawer list:
	@Override
	public void listOnClick(int position, int returnPage) 
	{
		if(cHelpMeOk)
		{
			appHandler.writeToFile("ActivityMain>dialogPrime: SKU_PRIME_UPDATE");
			
			alert(getString(R.string.item_already_owned));
			enablePrimeUpgrade(true);
		}
		else
			appHandler.launchPurchaseFlow(this, SKU_PRIME_UPDATE, "inapp", 10001,
					this, "Prime Purchase");
	}
	
	/**
	 * Confirmation dialog shown before a purchase; it is kept in alert so onDestroy can dismiss
	 * it, and the "later" button just closes it.
	 */
	private final void dialogPrime()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        // Set dialog title
	        builder.setTitle(getString(R.string.update_prime));
			builder.setMessage(getString(R.string.update_prime_desc));
			
	        // Set negative button
	        builder.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener()
	        {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
	        
	        // Set positive button
	        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
	        {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which)
	        	{
	        		// cHelpMeOk is read when the button is pressed, not when the dialog is built,
	        		// so a purchase confirmed meanwhile is respected.
	        		if(cHelpMeOk)
	    			{
	    				appHandler.writeToFile("ActivityMain>dialogPrime: SKU_PRIME_UPDATE");
	    				
	    				alert(getString(R.string.item_already_owned));
	    				enablePrimeUpgrade(true);
	    			}
	    			else
	    				appHandler.launchPurchaseFlow(ActivityMain.this, SKU_PRIME_UPDATE, "inapp", 10001,
	    						ActivityMain.this, "Prime Purchase");
	        	}
	        });
			
			alert = builder.create();
			alert.show();
		}catch(Exception ex){appHandler.saveErrorLog(null, ex);}
	}
	
	/**
	 * Stores the pair as true/false when enabling and false/true when disabling; commit writes
	 * synchronously before returning.
	 */
	private final void enablePrimeUpgrade(boolean enable)
	{
		if(enable)
		{
			cHelpMeOk = true;
			cHelpMeOkCheckReTry = false;
		}
		else
		{
			cHelpMeOk = false;
			cHelpMeOkCheckReTry = true;
		}
		
		SharedPreferences.Editor editor = getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE).edit();
		editor.putBoolean("cHelpMeOk", cHelpMeOk);
		editor.putBoolean("cHelpMeOkCheckReTry", cHelpMeOkCheckReTry);
		editor.commit();
	}
	
	/**
	 * alert always holds the most recently created dialog, and that is the one onDestroy
	 * dismisses.
	 */
	private final void alert(String msg)
	{
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(msg);
        bld.setNeutralButton(getString(android.R.string.ok), null);
        alert = bld.create();
        alert.show();
	}
	
	/**
	 * Runs once per app version: the key is "isNewVersion" plus the version name, for example
	 * "isNewVersion2.1". It defaults to true, so the first launch of each version deletes the two
	 * files and then stores false.
	 */
	private final void deleteOldLogs()
	{
		String version = "";
		try 
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch (PackageManager.NameNotFoundException e) {appHandler.saveErrorLog(null, e);}
		
		boolean isNewVersion = prefs.getBoolean("isNewVersion" + version, true);

		if(isNewVersion)
		{
			try
			{
				File file = new File(C.EXT_STORAGE_DIR, "/CHelpMeLog.txt");
				if(file.exists()) file.delete();

				file = new File(C.EXT_BACKUP_DIR, "/BackupRecord.txt");
				if(file.exists()) file.delete();

				appHandler.writeToFile("Old files deleted");
				
				// Save isNewVersion
				editor.putBoolean("isNewVersion" + version, false);
				editor.commit();
			}catch(Exception ex){appHandler.saveErrorLog(null, ex);}
		}
	}
	
	//** List Adapter, Inner Class & Methods:
	private static final class ViewHolder
	{
		public RelativeLayout lyt;
		public TextView label;
		public ImageView icon;
	}
	
	private final class ListNaviAdapter extends ArrayAdapter<String>
	{
		private ViewHolder holder;
		
		private String[] titles;
		private int layoutId;
		
		/**
		 * One icon per title, in the same order; getView indexes both lists with the same
		 * position.
		 */
		private ArrayList<Integer> mIcons;
		
		private ListNaviAdapter(Context mContext, int layoutId, String[] titles)
		{
			super(mContext, layoutId, titles);
			mIcons = new ArrayList<Integer>();
			
			this.layoutId = layoutId;
			this.titles = titles;
			mIcons.add(R.drawable.menu_settings);
			mIcons.add(R.drawable.menu_prime_upgrade);
			mIcons.add(R.drawable.menu_email_me);
			mIcons.add(R.drawable.menu_rate_me);
			mIcons.add(R.drawable.menu_about);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			try
			{
				// Rows are recycled, so the layout is inflated and tagged only when no view can be
				// reused.
				if(convertView == null)
				{
					view = newView(parent);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.lyt = (RelativeLayout)view.findViewById(R.id.lyt_navi);
					viewHolder.label = (TextView)view.findViewById(R.id.label);
					viewHolder.icon = (ImageView)view.findViewById(R.id.icon);
					view.setTag(viewHolder);
				}
				else
					view = convertView;
				
				holder = (ViewHolder)view.getTag();
				holder.label.setText(titles[position]);
				holder.icon.setImageResource(mIcons.get(position));
				
				// The current entry gets a translucent white background; other rows are reset to
				// transparent because a recycled row keeps its old background.
				if(position == currentPosition)
					holder.lyt.setBackgroundColor(Color.parseColor("#88ffffff"));
				else
					holder.lyt.setBackgroundColor(Color.TRANSPARENT);
			}catch(Exception ex){appHandler.saveErrorLog(null, ex);}
			return view;
		}
		private View newView(ViewGroup parent)
		{
			return(getLayoutInflater().inflate(layoutId, parent, false));}
	}
	
	/**
	 * Drawer entry: its title, the fragment class to show (null for action entries) and optional
	 * arguments.
	 */
	private final class FragmentNavItem 
	{
		private Class<? extends Fragment> fragmentClass;
		private String title;
	    private Bundle fragmentArgs;
	
	    public FragmentNavItem(String title, Class<? extends Fragment> fragmentClass) 
	    {
	        this(title, fragmentClass, null);
	    }
	
	    public FragmentNavItem(String title, Class<? extends Fragment> fragmentClass, Bundle args) 
	    {
	        this.fragmentClass = fragmentClass;
	        this.fragmentArgs = args;
			this.title = title;
	    }
	
	    public Class<? extends Fragment> getFragmentClass() {
	        return fragmentClass;
	    }
	
		public String getTitle(){ return title; }
	
	    public Bundle getFragmentArgs() {
	        return fragmentArgs;
	    }
	}
	
	/** Adds a drawer entry with the title at the given index */
	private void addNavItem(int pos, Class<? extends Fragment> fragmentClass)
	{
		// titles must be filled before this call, since pos indexes it.
		drawerNavItems.add(new FragmentNavItem(titles[pos], fragmentClass));
	}
	
	/** Swaps fragments in the main content view or runs the selected action */
	private void selectDrawerItem(int position)
	{
		try
		{
			// The position is recorded before the switch, so an action entry also becomes the
			// highlighted row.
			currentPosition = position;
			switch(currentPosition)
			{
				case 0:
				case 4:
					// Create a new fragment for the selected item
					FragmentNavItem navItem = drawerNavItems.get(position);
					// Only positions 0 and 4 reach this line, and those are the only entries with
					// a fragment class; newInstance needs a public no-argument constructor.
					Fragment fragment = navItem.getFragmentClass().newInstance();
					
					if(navItem.getFragmentArgs() != null)
						fragment.setArguments(
							navItem.getFragmentArgs());
	
					FragmentManager fragmentManager = getSupportFragmentManager();
					// Tagging with the simple class name lets onKeyDown tell whether the settings
					// page is showing.
					fragmentManager.beginTransaction()
					.replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
					.commit();

					// Highlight the selected item, update the title, and close the drawer
					lvDrawer.setItemChecked(position, true);
					if(mDrawerLayout != null)
					{
						// Update selected item and title, then close the drawer
						setTitle(navItem.getTitle());
						mDrawerLayout.closeDrawer(lvDrawer);
					}
					
					break;
				case 1: // prime
					dialogPrime();
					break;
				case 2: // send log
					appHandler.sentDeviceInfo("C AutoHelp Logs", null, true);
					break;
				case 3: // rate
					// Opens the listing with whatever app handles ACTION_VIEW; if none can,
					// startActivity throws and the outer catch logs it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quasatec.help_me&ah=dTx4mbmLYrMc6lw9MjuDlXRLp7A"));
					startActivity(intent);
					break;
			}
		}catch(Exception ex){appHandler.saveErrorLog(null, ex);}
	}
	
}
