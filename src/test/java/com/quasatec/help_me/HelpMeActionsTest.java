/*
 * Checks the emergency texts and calls that HelpMeActions makes, by writing settings into the
 * shared preferences, building a fresh HelpMeActions and inspecting the texts SmsDevice records
 * and the activities Robolectric saw started. Each test begins with one contact, "111", and an
 * empty record of texts. text(level) sends once at a given battery level and returns the newest
 * text with its parts joined.
 */
package com.quasatec.help_me;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.quasatec.help_me.utils.HelpMeActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

/** The rules of the emergency texts and calls. */
@RunWith(RobolectricTestRunner.class)
public class HelpMeActionsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tests steer the actions only by writing keys such as emergencyContact,
	 * eTextCustomeSmsContent and the cBox flags into this file.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE);

	@Before
	public void oneContact()
	{
		// sent is a static list shared by every test, so without clearing it, get(0) and the size
		// counts would also see texts from earlier tests.
		SmsDevice.sent.clear();
		// commit writes synchronously, so the contact is stored before any HelpMeActions reads it.
		prefs.edit().putString("emergencyContact", "111").commit();
	}

	/**
	 * A new HelpMeActions is built on each call so it reads the preferences as they are now.
	 */
	private String text(int level)
	{
		HelpMeActions actions = new HelpMeActions(app);
		actions.setBttyLevel(level);
		actions.handleSms();
		StringBuilder text = new StringBuilder();
		// Only the last entry is read, so with several contacts this is the text to the last one;
		// joining its parts lets a text that was split compare as one string.
		for(String part : SmsDevice.sent.get(SmsDevice.sent.size() - 1).getParts())
			text.append(part);
		return text.toString();
	}

	/**
	 * The time is set so a test can make one fix newer than another.
	 */
	private static Location location(String provider, double lat, double lng, long time)
	{
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(time);
		return loc;
	}

	@Test
	public void defaultOrCustomTextThenBatteryAndNewestLocation()
	{
		// With neither a timer nor a custom text stored, the default text names 24 hours; after
		// eTextHelpMeTimer is set to 6 it names 6.
		assertEquals("Help Me: my phone has not been used for 24 hours. Please check on me.", text(50));
		prefs.edit().putInt("eTextHelpMeTimer", 6).commit();
		assertEquals("Help Me: my phone has not been used for 6 hours. Please check on me.", text(50));
		// The custom text replaces the default one, and the battery option appends a line with the
		// level, so level 57 gives "My phone battery: 57%".
		prefs.edit().putString("eTextCustomeSmsContent", "Come round").putBoolean("cBoxIncludeBttyInfo", true).commit();
		assertEquals("Come round\nMy phone battery: 57%", text(57));

		prefs.edit().putBoolean("cBoxIncludeBttyInfo", false).putBoolean("cBoxIncludeGpsInfo", true).commit();
		// With the GPS option on but no fix known, nothing is appended to the custom text.
		assertEquals("Come round", text(57));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 1.5, 2.5, 1000));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 51.5, -0.1, 2000));
		// The network fix, time 2000, wins over the GPS fix, time 1000, so the link carries
		// 51.5,-0.1. Only the start is compared, because the formatted located time follows it.
		assertTrue(text(57).startsWith("Come round\n\nMy last location:\nhttp://maps.google.com/maps?q=51.5,-0.1\nTime located: "));
	}

	@Test
	public void lowBatteryTextAndLongTextSplit()
	{
		HelpMeActions actions = new HelpMeActions(app);
		// Type 2 with level 3 gives the low-battery text, which fits in one part, hence the single
		// bracketed element.
		actions.setSmsType(2);
		actions.setBttyLevel(3);
		actions.handleSms();
		assertEquals("[My phone battery is low: 3%]", SmsDevice.sent.get(0).getParts().toString());

		StringBuilder longText = new StringBuilder();
		// 40 repetitions of 13 characters make 520 characters, more than one SMS holds, so the
		// text must go out in several parts.
		for(int i = 0; i < 40; i++)
			longText.append("Please come. ");
		prefs.edit().putString("eTextCustomeSmsContent", longText.toString()).commit();
		assertEquals(longText.toString(), text(50));
		// Index 1, because the low-battery text sent above is index 0.
		TextMultipartParams sms = SmsDevice.sent.get(1);
		assertTrue(sms.getParts().size() > 1);
		// Each part gets its own sent and delivery intent.
		assertEquals(sms.getParts().size(), sms.getSentIntents().size());
		assertEquals(sms.getParts().size(), sms.getDeliveryIntents().size());
	}

	@Test
	public void everyContactIsTextedTheFirstCalledAndBothDoesBoth() throws Exception
	{
		// Contacts are stored as one comma-separated string.
		prefs.edit().putString("emergencyContact", "111,222,333").commit();
		new HelpMeActions(app).handleSms();
		// One text per contact, in the stored order, each with the same parts, and no call when
		// only texting is set.
		assertEquals(3, SmsDevice.sent.size());
		assertEquals("333", SmsDevice.sent.get(2).getDestinationAddress());
		assertEquals(SmsDevice.sent.get(0).getParts(), SmsDevice.sent.get(2).getParts());
		assertNull(shadowOf(app).getNextStartedActivity());

		// call() dials only the first contact and sends no text.
		new HelpMeActions(app).call();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:111", call.getDataString());
		assertEquals(3, SmsDevice.sent.size());

		// With rBtnTriggerBoth set, handleSms texts all three contacts again, for six in total,
		// and also calls the first.
		prefs.edit().putBoolean("rBtnTriggerBoth", true).commit();
		new HelpMeActions(app).handleSms();
		assertEquals(6, SmsDevice.sent.size());
		assertEquals("tel:111", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void noContactMeansNothingSentNorCalled() throws Exception
	{
		prefs.edit().remove("emergencyContact").commit();
		// Without a contact, neither texting nor calling does anything except write the log line.
		new HelpMeActions(app).handleSms();
		new HelpMeActions(app).call();
		assertTrue(SmsDevice.sent.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
		// log() comes from ServiceMainTest and reads the log file, or returns an empty string when
		// the file is absent.
		assertTrue(ServiceMainTest.log().contains("HelpMeActions>call: no emergency contact"));
	}
}
