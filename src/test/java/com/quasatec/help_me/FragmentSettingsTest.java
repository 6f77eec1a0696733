/*
 * Robolectric tests for the settings page of ActivityMain. They cover the preferences it loads and
 * saves, the agreement and contact dialogs, the timer bounds, the SMS preview, and the delayed
 * test SMS and call. Tests share state with the app through the same preferences file and through
 * the static SmsDevice.sent list, which is emptied before each test. A fake contacts provider
 * answers the page's lookups. Small helpers act on the most recent AlertDialog and idle the main
 * looper, so each click's posted work finishes before the next assertion.
 */
package com.quasatec.help_me;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsTest
{
	/**
	 * This is the same file name HelpMeActions opens, so values put here before start() are the
	 * ones the page loads.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;

	/** The phone's contacts, as the contacts provider answers the settings page's two queries. */
	public static class Contacts extends ContentProvider
	{
		/**
		 * Two kinds of query are told apart by path. A PhoneLookup filter URI gets one name row;
		 * any other URI is treated as the phone-number query for the contact id in args[0].
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			if(uri.getPath().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.getPath()))
			{
				MatrixCursor names = new MatrixCursor(new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME });
				// The last path segment is the number being looked up: "555" gets one name and any
				// other number the other.
				names.addRow(new Object[] { 1, uri.getLastPathSegment().equals("555") ? "Mother" : "Tom" });
				return names;
			}
			MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			// Contact 7 has one number, contact 8 two
			phones.addRow(new Object[] { args[0].equals("7") ? "555" : "666" });
			if(args[0].equals("8"))
				phones.addRow(new Object[] { "777" });
			return phones;
		}

		/**
		 * onCreate returns true so the provider counts as started. The write methods are stubs the
		 * page does not need.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void noTextsYet()
	{
		SmsDevice.sent.clear();
	}

	private void start()
	{
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
		// Idling runs the work the page posts while starting, before any view is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T> T view(int id)
	{
		// The cast is unchecked, so a wrong view type only fails at the caller's assignment with a
		// ClassCastException.
		return (T) activity.findViewById(id);
	}

	private static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void button(int which)
	{
		// which is one of AlertDialog's BUTTON_POSITIVE or BUTTON_NEGATIVE constants.
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String items()
	{
		ListAdapter items = dialog().getListView().getAdapter();
		StringBuilder s = new StringBuilder();
		for(int i = 0; i < items.getCount(); i++)
			s.append(i == 0 ? "" : ",").append(items.getItem(i));
		return s.toString();
	}

	private static void item(int position)
	{
		// The list click needs no view here, and the position doubles as the id.
		dialog().getListView().performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pick(String contactId)
	{
		// The page must have started an ACTION_PICK for result. The answer is a contacts URI
		// ending in the given id, such as "7", which the fake provider then resolves.
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsLoadOnResumeAndSaveOnPause()
	{
		// cBoxEnableHelpMe is not preset, so the switch is expected to load unchecked.
		prefs.edit().putBoolean("rBtnTriggerCall", false).putBoolean("rBtnTriggerSendSms", true).putInt("eTextHelpMeTimer", 12)
				.putString("eTextCustomeSmsContent", "Hi").putBoolean("cBoxLowBttyTrigger", true).commit();
		start();
		assertFalse(((Switch) view(R.id.cBoxEnableHelpMe)).isChecked());
		assertFalse(((RadioButton) view(R.id.rBtnTriggerCall)).isChecked());
		assertTrue(((RadioButton) view(R.id.rBtnTriggerSendSms)).isChecked());
		assertEquals("12", ((EditText) view(R.id.eTextHelpMeTimer)).getText().toString());
		assertEquals("Hi", ((EditText) view(R.id.eTextCustomeSmsContent)).getText().toString());
		assertTrue(((CheckBox) view(R.id.cBoxLowBttyTrigger)).isChecked());

		// The trigger stays exclusive; the custom text is saved on every edit
		((RadioButton) view(R.id.rBtnTriggerBoth)).performClick();
		// Checking "both" unchecks "SMS", so the trigger radio buttons stay mutually exclusive.
		assertFalse(((RadioButton) view(R.id.rBtnTriggerSendSms)).isChecked());
		((EditText) view(R.id.eTextCustomeSmsContent)).setText("");
		assertEquals("", prefs.getString("eTextCustomeSmsContent", null));
		((EditText) view(R.id.eTextHelpMeTimer)).setText("30");
		// The timer is now 30, but the hint still says 12 until the page loads again. After the
		// restart below it shows 30.
		assertEquals("Help Me: my phone has not been used for 12 hours. Please check on me.",
				((EditText) view(R.id.eTextCustomeSmsContent)).getHint().toString());
		// Pausing is what writes the trigger and timer to the preferences.
		controller.pause().stop().destroy();
		assertTrue(prefs.getBoolean("rBtnTriggerBoth", false));
		assertFalse(prefs.getBoolean("rBtnTriggerSendSms", true));
		assertEquals(30, prefs.getInt("eTextHelpMeTimer", 0));

		start();
		assertTrue(((RadioButton) view(R.id.rBtnTriggerBoth)).isChecked());
		assertEquals("30", ((EditText) view(R.id.eTextHelpMeTimer)).getText().toString());
		assertEquals("Help Me: my phone has not been used for 30 hours. Please check on me.",
				((EditText) view(R.id.eTextCustomeSmsContent)).getHint().toString());
	}

	@Test
	public void enablingAsksAgreementThenAContact()
	{
		start();
		Switch enable = view(R.id.cBoxEnableHelpMe);
		// Tapping the row opens the agreement dialog, and Cancel leaves the switch off.
		activity.findViewById(R.id.lytEnableHelpMe).performClick();
		assertEquals("Enable Help Me", shadowOf(dialog()).getTitle().toString());
		button(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(enable.isChecked());

		enable.performClick();
		AlertDialog agreement = dialog();
		((CheckBox) ((android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(agreement).getView()).getChildAt(0)).getChildAt(1)).setChecked(true);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Emergency contacts", shadowOf(dialog()).getTitle().toString());
		// With no contact saved, the contact dialog offers only "New contact".
		assertEquals("New contact", items());

		// "Don't show again" holds for this version only
		enable.setChecked(false);
		// Turning the switch off opens no new dialog. Turning it on again skips the agreement and
		// goes straight to the contact dialog.
		AlertDialog prompt = dialog();
		enable.performClick();
		assertNotSame(prompt, dialog());
		assertEquals("Emergency contacts", shadowOf(dialog()).getTitle().toString());
		enable.setChecked(false);
		// Raising versionName to 1.1 makes the agreement show again, since the tick holds for one
		// version only.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.1";
		enable.performClick();
		assertEquals("Enable Help Me", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void contactsAreAddedUpToThreeAndDeleted()
	{
		// The fake provider must be registered under the contacts authority before the page
		// queries it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		start();
		TextView label = view(R.id.txtSelectContact);
		assertEquals("Emergency contacts: \nNo contact selected", label.getText().toString());
		activity.findViewById(R.id.lytSelectContact).performClick();
		assertEquals("New contact", items());
		item(0);
		pick("7");
		assertEquals("555", prefs.getString("emergencyContact", null));
		// The name is cut to five letters plus "..", and the first contact is marked as the one
		// called first.
		assertEquals("Emergency contacts: \n  1)Mothe..(555)-called first", label.getText().toString());

		activity.findViewById(R.id.lytSelectContact).performClick();
		assertEquals("Add contact,Delete contacts", items());
		item(0);
		pick("8");
		assertEquals("Choose Phone No", shadowOf(dialog()).getTitle().toString());
		// Contact 8 has two numbers, so a chooser appears; item 1 picks "777", which is appended
		// after "555".
		item(1);
		assertEquals("555,777", prefs.getString("emergencyContact", null));
		assertTrue(label.getText().toString().endsWith("\n  2)Tom(777)"));

		activity.findViewById(R.id.lytSelectContact).performClick();
		item(0);
		pick("7");
		activity.findViewById(R.id.lytSelectContact).performClick();
		// With three contacts saved, "Add contact" is gone. Item 0, "Delete contacts", clears
		// every contact and removes the key.
		assertEquals("Delete contacts", items());
		item(0);
		assertNull(prefs.getString("emergencyContact", null));
		assertEquals("Emergency contacts: \nNo contact selected", label.getText().toString());
	}

	@Test
	public void timerStaysWithinOneTo48Hours() throws Exception
	{
		start();
		EditText timer = view(R.id.eTextHelpMeTimer);
		// 60 is clamped to 48 and 0 to 1, each with a toast.
		timer.setText("60");
		assertEquals("48", timer.getText().toString());
		assertEquals("Maximum 48hrs", ShadowToast.getTextOfLatestToast());
		timer.setText("0");
		assertEquals("1", timer.getText().toString());
		assertEquals("Minimum 1hr", ShadowToast.getTextOfLatestToast());
		// An empty field is left as it is. On pause the saved timer stays at 24, and the failed
		// parse is written to the log.
		timer.setText("");
		assertEquals("", timer.getText().toString());
		controller.pause();
		assertEquals(24, prefs.getInt("eTextHelpMeTimer", 0));
		// The unparsable field lands in the log with its stack trace
		assertTrue(ServiceMainTest.log().contains("java.lang.NumberFormatException: For input string: \"\"\n\tat "));
	}

	@Test
	public void smsPreviewShowsBatteryAndLastLocation()
	{
		prefs.edit().putBoolean("cHelpMeOk", true).putBoolean("cHelpMeOkCheckReTry", false).putBoolean("cBoxIncludeBttyInfo", true).commit();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(48.2);
		loc.setLongitude(16.4);
		// The fix is given to the GPS provider before start, so LocationHandler finds it as the
		// newest last-known location.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		start();
		TextView preview = view(R.id.txtGpsTextExample);
		// A battery broadcast at level 42 feeds the preview, which shows only the battery line
		// while GPS is off.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("My phone battery: 42%", preview.getText().toString());
		((CheckBox) view(R.id.cBoxIncludeGpsInfo)).performClick();
		assertTrue(preview.getText().toString().startsWith("My phone battery: 42%\nMy last location:\nhttp://maps.google.com/maps?q=48.2,16.4\nTime located: "));
		((CheckBox) view(R.id.cBoxIncludeBttyInfo)).performClick();
		// Once battery is off, the preview begins with the location part's own leading newline.
		assertTrue(preview.getText().toString().startsWith("\nMy last location:"));
	}

	@Test
	public void testSmsAndCallGoOutLaterUnlessThePageIsLeft()
	{
		start();
		activity.findViewById(R.id.btnTestSms).performClick();
		// Without a contact, the test SMS is refused and the contact dialog opens instead.
		assertEquals("Select an emergency contact first", ShadowToast.getTextOfLatestToast());
		assertEquals("Emergency contacts", shadowOf(dialog()).getTitle().toString());

		prefs.edit().putString("emergencyContact", "111").commit();
		activity.findViewById(R.id.btnTestSms).performClick();
		assertEquals("Test SMS will be sent in 4 seconds", ShadowToast.getTextOfLatestToast());
		// The SMS goes out between 3.9 s and 4.1 s after the click, and the call between 4.9 s and
		// 5.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertTrue(SmsDevice.sent.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("111", SmsDevice.sent.get(0).getDestinationAddress());

		activity.findViewById(R.id.btnTestCall).performClick();
		assertEquals("Test call will start in 5 seconds", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("tel:111", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.findViewById(R.id.btnTestSms).performClick();
		activity.findViewById(R.id.btnTestCall).performClick();
		// Pausing before the delays run out cancels both. The count stays at the single SMS sent
		// earlier, and no call starts.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, SmsDevice.sent.size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
