// Stand-in for the AdMob SDK's AdView, which no registry serves: a plain grey box of the banner's
// size that loads no ad and makes no network call.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth(Math.round(adSize.widthDp * density));
		setMinimumHeight(Math.round(adSize.heightDp * density));
		setBackgroundColor(Color.GRAY);
	}

	/** No ad network here: the box stays as it is. */
	public void loadAd(AdRequest request)
	{
	}

	public void destroy()
	{
	}
}
