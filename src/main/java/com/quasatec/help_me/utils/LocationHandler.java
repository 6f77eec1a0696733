package com.quasatec.help_me.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/** The last location for the emergency SMS and its preview. */
public class LocationHandler
{
	private LocationManager locationManager;
	
	/** The listener is for location updates; getLastLocation needs none, and its caller passes null. */
	public LocationHandler(Context context, LocationListener listener)
	{
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/** The newest last-known location among the enabled providers, or null when there is none. */
	public Location getLastLocation()
	{
		Location last = null;
		for(String provider : locationManager.getProviders(true))
		{
			Location loc = locationManager.getLastKnownLocation(provider);
			if(loc != null && (last == null || loc.getTime() > last.getTime()))
				last = loc;
		}
		return last;
	}
}
