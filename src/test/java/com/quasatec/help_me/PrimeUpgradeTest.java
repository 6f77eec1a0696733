/*
 * Checks how ActivityMain unlocks prime through BillingStore. By default BillingStore reports that
 * billing works and nothing is owned, and it cancels any purchase with response 1. Each test
 * starts the activity with start(), which also idles the main looper so that dialogs posted during
 * startup exist before the asserts. Results are read from the newest AlertDialog, whose positive
 * button ok() presses, and from two preference flags that assertPrime expects to hold opposite
 * values. BillingStore keeps its answers in static fields, so they are reset after every test.
 */
package com.quasatec.help_me;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.vending.billing.BillingStore;
import com.google.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrimeUpgradeTest
{
	/**
	 * The activity records prime in this file as cHelpMeOk and cHelpMeOkCheckReTry.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
	private ActivityMain activity;

	@After
	public void storeAsShipped()
	{
		// owned and the response codes are static, so without this reset a markOwned or answer
		// call would carry into the next test.
		BillingStore.reset();
	}

	private void start()
	{
		// setup() runs the activity through create, start, resume and visible.
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String alert()
	{
		// The message of the newest dialog; it fails if no dialog has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void ok()
	{
		// Idling after the click lets whatever the button posts to the main thread run, such as
		// the store's answer dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void upgradeFromDrawer()
	{
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		// Drawer position 1 is the upgrade entry, which the title check confirms before OK is
		// pressed.
		list.performItemClick(null, 1, 1);
		assertEquals("Upgrade to prime", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ok();
	}

	private boolean banner()
	{
		LinearLayout main = (LinearLayout) activity.findViewById(R.id.main_settings);
		// The ad banner is expected as the last child of the settings layout.
		return main.getChildAt(main.getChildCount() - 1) instanceof AdView;
	}

	private void assertPrime(boolean prime)
	{
		// The defaults are chosen so that a fresh preferences file reads as not prime: cHelpMeOk
		// missing gives false and cHelpMeOkCheckReTry missing gives true.
		assertEquals(prime, prefs.getBoolean("cHelpMeOk", false));
		assertEquals(!prime, prefs.getBoolean("cHelpMeOkCheckReTry", true));
	}

	@Test
	public void startUpCheckFollowsWhatTheStoreOwns() throws Exception
	{
		start();
		// With nothing owned, startup shows the banner and no dialog.
		assertTrue(banner());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertPrime(false);

		// Owning the item makes the startup check announce the verified purchase and set both
		// flags.
		BillingStore.markOwned("prime_features");
		start();
		assertEquals("Prime purchase verified, all features unlocked", alert());
		assertPrime(true);

		// A prime user runs no check: an unavailable store would show its error otherwise
		AlertDialog verified = ShadowAlertDialog.getLatestAlertDialog();
		// Response 3 is billing unavailable. Seeing the same dialog object afterwards proves that
		// the third start showed nothing new.
		BillingStore.answer(3, 0, 1);
		start();
		assertFalse(banner());
		assertSame(verified, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void upgradeFromTheDrawerIsCancelledByTheStoreOrAlreadyOwned()
	{
		start();
		upgradeFromDrawer();
		// The store's cancel code, 1, appears in the message.
		assertEquals("Purchase cancelled: 1", alert());
		assertPrime(false);

		// Writing both flags directly makes the activity treat the user as prime even though the
		// store owns nothing.
		prefs.edit().putBoolean("cHelpMeOk", true).putBoolean("cHelpMeOkCheckReTry", false).commit();
		start();
		upgradeFromDrawer();
		assertEquals("You already own prime", alert());
	}

	@Test
	public void primeOptionsOfferTheUpgradeUntilPrime()
	{
		start();
		// Each of these options is prime-only: for a user without prime, a click leaves the box
		// unchecked and opens the upgrade dialog, whose OK ends in the store's cancel.
		int[] boxes = { R.id.cBoxLowBttyTrigger, R.id.cBoxIncludeGpsInfo, R.id.cBoxIncludeBttyInfo };
		for(int id : boxes)
		{
			CheckBox box = (CheckBox) activity.findViewById(id);
			box.performClick();
			assertFalse(box.isChecked());
			assertEquals("Upgrade to prime", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			ok();
			assertEquals("Purchase cancelled: 1", alert());
		}

		// Once prime, the same clicks leave each box checked.
		prefs.edit().putBoolean("cHelpMeOk", true).putBoolean("cHelpMeOkCheckReTry", false).commit();
		start();
		for(int id : boxes)
		{
			CheckBox box = (CheckBox) activity.findViewById(id);
			box.performClick();
			assertTrue(box.isChecked());
		}
	}

	@Test
	public void storeAnswersReachTheirBranches()
	{
		// Billing unavailable: the error shows and prime stays as it was
		BillingStore.answer(3, 0, 1);
		start();
		assertTrue(alert().startsWith("In-App Purchase checking error: "));
		assertPrime(false);

		// A failed query takes prime away
		prefs.edit().putBoolean("cHelpMeOk", true).commit();
		// A nonzero query response turns off a cHelpMeOk that was stored as true.
		BillingStore.answer(0, 6, 1);
		start();
		assertPrime(false);

		// Already owned
		BillingStore.reset();
		// The activity from the previous start is reused. Because the item is now owned,
		// getBuyIntent answers 7 and the upgrade reports a verified purchase.
		BillingStore.markOwned("prime_features");
		upgradeFromDrawer();
		assertEquals("Prime purchase verified, all features unlocked", alert());
		assertPrime(true);
	}

	@Test
	public void purchaseScreenAnswerIsReadForItsRequestOnly()
	{
		// A purchase response of 0 makes getBuyIntent return the purchase screen, which the
		// activity starts for result with request code 10001.
		BillingStore.answer(0, 0, 0);
		start();
		upgradeFromDrawer();
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10001, screen.requestCode);

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A result for another SKU shows no dialog and leaves prime unset.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, purchased("other_sku"));
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertPrime(false);

		upgradeFromDrawer();
		screen = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, purchased("prime_features"));
		assertEquals("Purchase successful, all features unlocked", alert());
		assertPrime(true);
	}

	private static Intent purchased(String sku)
	{
		// Builds the purchase screen's answer, for example {"productId":"other_sku"} as
		// PURCHASE_DATA with response 0.
		return new Intent().putExtra(BillingStore.RESPONSE_CODE, 0).putExtra(BillingStore.PURCHASE_DATA, BillingStore.purchaseData(sku));
	}
}
