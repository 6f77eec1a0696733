/*
 * Sends the alert for the saved emergency contacts, read from the preferences file
 * "com.quasatec.help_me.Pref". handleSms reads the comma-separated numbers and builds the text in
 * getSmsContent. It splits that text into SMS parts and sends the same parts to each number, then
 * calls the first contact when the "both" trigger is set. setBttyLevel and setSmsType must be
 * called before handleSms, because getSmsContent reads those fields. Each action is logged through
 * AppHandler.writeToFile.
 */
package com.quasatec.help_me.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.telephony.SmsManager;

import com.quasatec.help_me.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Calls or texts the emergency contacts saved by FragmentSettings in "emergencyContact"
 * (comma-separated). The text follows the settings saved on the settings page.
 */
public class HelpMeActions
{
	private Context context;
	private SharedPreferences prefs;
	private AppHandler appHandler;
	/**
	 * Stays 0 until setBttyLevel is called; the low-battery text and the battery line both print
	 * it.
	 */
	private int bttyLevel;
	/** 1: the inactivity text, 2: the low-battery text */
	private int smsType = 1;
	
	public HelpMeActions(Context context)
	{
		this.context = context;
		prefs = context.getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
		appHandler = new AppHandler(context);
	}
	
	public void setBttyLevel(int bttyLevel)
	{
		this.bttyLevel = bttyLevel;
	}
	
	public void setSmsType(int smsType)
	{
		this.smsType = smsType;
	}
	
	/** Phones the first saved contact. */
	public void call()
	{
		String contacts = prefs.getString("emergencyContact", null);
		if(contacts == null)
		{
			appHandler.writeToFile("HelpMeActions>call: no emergency contact");
			return;
		}
		// Only the first number is dialled: with "555,777" saved, the call goes to tel:555.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contacts.split(",")[0]));
		// A context that is not an Activity, such as a service, can only start an activity with
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		appHandler.writeToFile("HelpMeActions>call");
	}
	
	/** Texts every saved contact; with the "both" trigger it also calls. */
	public void handleSms()
	{
		String contacts = prefs.getString("emergencyContact", null);
		if(contacts == null)
		{
			appHandler.writeToFile("HelpMeActions>handleSms: no emergency contact");
			return;
		}
		
		SmsManager sms = SmsManager.getDefault();
		// divideMessage cuts a long text into parts that each fit in one SMS.
		ArrayList<String> parts = sms.divideMessage(getSmsContent());
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
		// sendMultipartTextMessage pairs its intents with the parts by index, so each list gets
		// one entry per part.
		for(int i = 0; i < parts.size(); i++)
		{
			sentIntents.add(PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + ".SMS_SENT_RESULT"), 0));
			deliveryIntents.add(PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + ".SMS_DELIVERY_RESULT"), 0));
		}
		for(String number : contacts.split(","))
		{
			// Every number gets the whole multipart text, so two saved numbers mean two sends and
			// two log lines.
			sms.sendMultipartTextMessage(number, null, parts, sentIntents, deliveryIntents);
			appHandler.writeToFile("HelpMeActions>handleSms: " + number);
		}
		
		// The call comes after all the texts have been handed to SmsManager.
		if(prefs.getBoolean("rBtnTriggerBoth", false))
			call();
	}
	
	/** The text, then the battery and location parts as the settings page previews them. */
	private String getSmsContent()
	{
		String text;
		// The low-battery text appends the level; at 15 it ends in " 15%".
		if(smsType == 2)
			text = context.getString(R.string.low_btty_trigger_content) + " " + bttyLevel + "%";
		else
		{
			text = prefs.getString("eTextCustomeSmsContent", "");
			// An empty custom text falls back to the default wording, built around the timer hours
			// (24 when none are saved).
			if(text.equals(""))
				text = context.getString(R.string.test_sms_content1) + " " + prefs.getInt("eTextHelpMeTimer", 24)
						+ context.getString(R.string.test_sms_content2);
		}
		
		String btty = "";
		if(prefs.getBoolean("cBoxIncludeBttyInfo", false))
			btty = "My phone battery: " + bttyLevel + "%";
		String gps = "";
		if(prefs.getBoolean("cBoxIncludeGpsInfo", false))
		{
			// A null location leaves gps empty, so no location part is added.
			Location loc = new LocationHandler(context, null).getLastLocation();
			if(loc != null)
			{
				Date time = new Date(loc.getTime());
				gps = "\nMy last location:\nhttp://maps.google.com/maps?q=" + loc.getLatitude() + "," + loc.getLongitude() + "\nTime located: "
						+ DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(time) + ","
						+ DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(time);
			}
		}
		// With no extras, the text goes out alone. Battery alone gives "text\nMy phone battery:
		// 42%". Because gps starts with its own newline, location without battery leaves a blank
		// line after the text.
		return (btty + gps).length() == 0 ? text : text + "\n" + btty + gps;
	}
}
