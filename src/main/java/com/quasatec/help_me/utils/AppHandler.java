package com.quasatec.help_me.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's helper: the log files, the "Email me" mail, and the in-app billing of the prime
 * upgrade. Billing answers arrive on the main thread, and none after close().
 */
public class AppHandler
{
	private static final String LOG_FILE = "/CHelpMeLog.txt";
	private static final String ITEM_TYPE = "inapp";
	
	public interface OnLicenseCheckFinishedListener
	{
		public void onLicenseCheckFinished(int response, String errorMsg);
	}
	
	public interface OnQueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(int result, Inventory inv);
	}
	
	public interface OnPurchaseFinishedListener
	{
		public void onPurchaseFinished(int result, Purchase purchase);
	}
	
	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean closed;
	// The purchase whose screen is open, answered in handleActivityResult
	private int purchaseRequestCode;
	private OnPurchaseFinishedListener purchaseListener;
	
	public AppHandler(Context context)
	{
		this.context = context;
	}
	
	/** Appends a line to CHelpMeLog.txt in C.EXT_STORAGE_DIR. */
	public void writeToFile(String msg)
	{
		append(C.EXT_STORAGE_DIR, LOG_FILE, msg);
	}
	
	/** Appends a line to the file of that name in C.EXT_BACKUP_DIR. */
	public void writeToFile(String fileName, String msg)
	{
		append(C.EXT_BACKUP_DIR, fileName, msg);
	}
	
	private void append(String dir, String fileName, String msg)
	{
		try
		{
			File folder = new File(dir);
			folder.mkdirs();
			FileWriter writer = new FileWriter(new File(folder, fileName), true);
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + msg + "\n");
			writer.close();
		}catch(IOException e){e.printStackTrace();}
	}
	
	public void saveErrorLog(String msg, Exception e)
	{
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		writeToFile((msg == null ? "" : msg + "\n") + trace);
	}
	
	/** Opens a mail chooser with the device and app info, and the log attached when asked. */
	public void sentDeviceInfo(String subject, String text, boolean attachLog)
	{
		String version = "";
		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}catch(PackageManager.NameNotFoundException e){saveErrorLog(null, e);}
		
		String body = "Device: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\nApp version: " + version;
		if(text != null)
			body += "\n\n" + text;
		
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, body);
		File log = new File(C.EXT_STORAGE_DIR, LOG_FILE);
		if(attachLog && log.exists())
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
		context.startActivity(Intent.createChooser(email, subject));
	}
	
	/**
	 * Sets up billing. The listener gets 0 when billing is there, 3 when it is unavailable and
	 * 199 when the check fails.
	 */
	public void checkLicense(final OnLicenseCheckFinishedListener listener)
	{
		int response;
		String errorMsg = null;
		try
		{
			response = BillingStore.isBillingSupported(context.getPackageName(), ITEM_TYPE);
			if(response != 0)
			{
				errorMsg = "Billing unavailable, response " + response;
				response = 3;
			}
		}catch(Exception e)
		{
			saveErrorLog(null, e);
			response = 199;
			errorMsg = e.toString();
		}
		
		final int result = response;
		final String msg = errorMsg;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(!closed)
					listener.onLicenseCheckFinished(result, msg);
			}
		});
	}
	
	/** Reports the owned items with the store's response code. The store keeps no SKU details. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final OnQueryInventoryFinishedListener listener)
	{
		Bundle owned = BillingStore.getPurchases(context.getPackageName(), ITEM_TYPE);
		int response = owned.getInt(BillingStore.RESPONSE_CODE);
		final Inventory inv = new Inventory();
		try
		{
			for(String data : owned.getStringArrayList(BillingStore.PURCHASE_DATA_LIST))
				inv.addPurchase(new Purchase(data));
		}catch(Exception e)
		{
			saveErrorLog(null, e);
			response = 6; // error
		}
		
		final int result = response;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(!closed)
					listener.onQueryInventoryFinished(result, inv);
			}
		});
	}
	
	/**
	 * Asks the store for the item. Its purchase screen is started for result with requestCode;
	 * any other answer goes straight to the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnPurchaseFinishedListener listener, String extraData)
	{
		Bundle answer = BillingStore.getBuyIntent(context.getPackageName(), sku, itemType, extraData);
		int response = answer.getInt(BillingStore.RESPONSE_CODE);
		if(response != 0)
		{
			listener.onPurchaseFinished(response, null);
			return;
		}
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		act.startActivityForResult((Intent) answer.getParcelable(BillingStore.BUY_INTENT), requestCode);
	}
	
	/** Returns false for any result but the open purchase's, so that it goes on to the fragments. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(purchaseListener == null || requestCode != purchaseRequestCode)
			return false;
		
		OnPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// A screen left without an answer counts as cancelled by the user
		int response = (resultCode == Activity.RESULT_OK && data != null) ? data.getIntExtra(BillingStore.RESPONSE_CODE, 0) : 1;
		Purchase purchase = null;
		if(response == 0)
		{
			try
			{
				purchase = new Purchase(data.getStringExtra(BillingStore.PURCHASE_DATA));
			}catch(Exception e)
			{
				saveErrorLog(null, e);
				response = 6; // error
			}
		}
		listener.onPurchaseFinished(response, purchase);
		return true;
	}
	
	/** Ends the billing connection: no answer reaches a listener after this. */
	public void close()
	{
		closed = true;
		purchaseListener = null;
	}
}
