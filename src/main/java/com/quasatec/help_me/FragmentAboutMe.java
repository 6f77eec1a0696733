/*
 * Shows the about page: it inflates the layout, displays the installed version name and makes four
 * rows open web pages through ACTION_VIEW. onCreateView only inflates the view and keeps the
 * activity as the context; the lookups, version read and listeners wait for onActivityCreated. An
 * exception during that setup is written to the error log through a new AppHandler, and any row
 * not yet wired stays without a listener.
 */
package com.quasatec.help_me;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasatec.help_me.utils.AppHandler;

public class FragmentAboutMe extends Fragment
{
	private View viewMain;
	private Context context;
	private String version = "";
	
	private View lytGooglePlusBeta, lytXDAThread, lytTranslation, lytPermissions;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Kept for the later version lookup and for creating AppHandler to log errors.
		context = getActivity();
		viewMain = inflater.inflate(R.layout.fragment_about_me, container, false);
		return viewMain;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		try
		{
			lytGooglePlusBeta = viewMain.findViewById(R.id.lytGooglePlusBeta);
			lytXDAThread = viewMain.findViewById(R.id.lytXDAThread);
			lytTranslation = viewMain.findViewById(R.id.lytTranslation);
			lytPermissions = viewMain.findViewById(R.id.lytPermissions);
			
			try 
	        {
	            /** get App version */
	            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}catch (PackageManager.NameNotFoundException e) {version = ""; new AppHandler(context).saveErrorLog(null, e);}
			
			TextView txtAppVersion = (TextView)viewMain.findViewById(R.id.txtAppVersion);
			txtAppVersion.setText("App Version: " + version);
			
			// Must run after the four row lookups above; a missing view leaves a null that throws
			// here and is logged by the outer catch.
			onClick();
			
		}catch(Exception ex)
		{
			new AppHandler(context).saveErrorLog(null, ex);
		}
		
	}
	
	/**
	 * Each row opens its own page in whatever app handles ACTION_VIEW for that address.
	 */
	private void onClick()
	{
		lytGooglePlusBeta.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/beta")));
			}});
		
		lytXDAThread.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/app-thread")));
			}});
		
		lytTranslation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/translation")));
			}});
		
		lytPermissions.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/permissions.pdf")));
			}});
	}
}
