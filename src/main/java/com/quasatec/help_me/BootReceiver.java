/*
 * On boot completion, starts ServiceMain if the user enabled it in the preference file
 * ActivityMain also uses, logging the start through AppHandler; other actions are ignored, and any
 * exception is saved as an error log.
 */
package com.quasatec.help_me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quasatec.help_me.utils.AppHandler;

public class BootReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) 
			{
				SharedPreferences prefs = context.getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
				boolean cBoxEnableHelpMe = prefs.getBoolean("cBoxEnableHelpMe", false);
				
				// With no stored value the default is false, so the service does not start.
				if (cBoxEnableHelpMe) 
				{
					new AppHandler(context).writeToFile("BootReceiver>ACTION_BOOT_STARTED");
					context.startService(new Intent(context, ServiceMain.class));
				}
			}
	        
		}catch(Exception ex){new AppHandler(context).saveErrorLog(null, ex);}
	}

}
