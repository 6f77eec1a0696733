/*
 * Robolectric tests that drive ActivityMain through its drawer list, the menu and back keys, and
 * the home item. start() builds a fresh activity from the launch intent and looks up the drawer
 * and its list. Each check then reads the current page from the tag of the fragment in
 * content_frame. The drawer animates in simulated time, so settle must run before any isDrawerOpen
 * check that follows a toggle. Started intents are read from the application shadow in the order
 * they were started.
 */
package com.quasatec.help_me;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.quasatec.help_me.utils.AppHandler;
import com.quasatec.help_me.utils.C;
import com.quasatec.help_me.utils.FragmentNavigationDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityMain activity;
	private FragmentNavigationDrawer drawer;
	private ListView list;

	private void start()
	{
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume, so the drawer and first
		// page exist before any assertion.
		activity = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
		drawer = (FragmentNavigationDrawer) activity.findViewById(R.id.drawer_layout);
		list = (ListView) activity.findViewById(R.id.left_drawer);
	}

	/** Robolectric draws no frames: step the drawer's animation by hand. */
	static void settle(FragmentNavigationDrawer drawer)
	{
		// 100 steps of 16 ms cover 1.6 s of looper time. computeScroll after each step moves the
		// drawer's scroller forward, since no frames are drawn.
		for(int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	private void click(int position)
	{
		// The click needs a row view, so one is built from the adapter, with the position also
		// used as the id. Idling afterwards runs any work the click posted, such as the page
		// change.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void key(int keyCode)
	{
		// A full key press is a down followed by an up. The drawer then settles, because menu and
		// back can toggle it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle(drawer);
	}

	private String page()
	{
		// Page tags are the fragment class names, as the assertions below compare.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag();
	}

	@Test
	public void firstStartOpensTheDrawerOnSettingsWithTheBanner()
	{
		start();
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		String[] titles = { "Settings", "Upgrade to prime", "Email me", "Rate", "About" };
		assertEquals(titles.length, list.getAdapter().getCount());
		for(int i = 0; i < titles.length; i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.label)).getText().toString());
			assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
			// Only the row of the current page (row 0, Settings) gets the 0x88ffffff highlight;
			// every other row has 0.
			assertEquals(i == 0 ? 0x88ffffff : 0, ((ColorDrawable) row.findViewById(R.id.lyt_navi).getBackground()).getColor());
		}
		assertEquals("FragmentSettings", page());
		LinearLayout main = (LinearLayout) activity.findViewById(R.id.main_settings);
		// The banner is expected as the last child of the settings layout.
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
		// The drawer that was left open closes shortly after the start
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
	}

	@Test
	public void pagesBackAndMenu()
	{
		start();
		// Position 4 is "About" in the title order checked above.
		click(4);
		settle(drawer);
		assertEquals("FragmentAboutMe", page());
		assertEquals("About", activity.getTitle().toString());
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		click(0);
		assertEquals("FragmentSettings", page());
		assertEquals("Settings", activity.getTitle().toString());

		// Menu opens the drawer and back closes it. The home item goes through the drawer toggle
		// and returns true. A second menu press closes the drawer again.
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(drawer.isDrawerOpen(Gravity.START));

		click(4);
		// Back from About returns to Settings first; only a second back from Settings finishes the
		// activity.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("FragmentSettings", page());
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndOpensItsFourLinks()
	{
		start();
		click(4);
		assertEquals("App Version: 1.0", ((TextView) activity.findViewById(R.id.txtAppVersion)).getText().toString());
		String links = "";
		// The four link views are clicked in this order, and each must start an ACTION_VIEW. Their
		// data strings are joined with a trailing space for a single comparison.
		for(int id : new int[] { R.id.lytGooglePlusBeta, R.id.lytXDAThread, R.id.lytTranslation, R.id.lytPermissions })
		{
			activity.findViewById(id).performClick();
			Intent link = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			links += link.getDataString() + " ";
		}
		assertEquals("https://community.example/beta http://forum.example/app-thread https://files.example/translation "
				+ "https://files.example/permissions.pdf ", links);
	}

	@Test
	public void rateOpensTheStorePage()
	{
		start();
		click(3);
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The store page is found by the app's package name in the "id" query parameter.
		assertEquals("com.quasatec.help_me", rate.getData().getQueryParameter("id"));
	}

	@Test
	public void emailMeMailsTheLogWithDeviceAndAppInfo()
	{
		start();
		click(2);
		// Position 2 opens a chooser, and the mail itself travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("C AutoHelp Logs", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// (?s) lets the dots match newlines. The pattern ends right after the version, so no extra
		// text may follow it.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)Device: .+, Android .+\nApp version: 1\\.0"));
		assertEquals(new File(C.EXT_STORAGE_DIR, "CHelpMeLog.txt").getAbsolutePath(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void oldLogsAreDeletedOncePerVersion() throws Exception
	{
		// The leading slash matches how the log file name itself is written. Both lines are
		// written before the first start, which is expected to wipe them.
		new AppHandler(app).writeToFile("old line");
		new AppHandler(app).writeToFile("/BackupRecord.txt", "old record");
		start();
		assertFalse(ServiceMainTest.log().contains("old line"));
		assertFalse(new File(C.EXT_BACKUP_DIR, "BackupRecord.txt").exists());

		// A second start under the same version keeps lines written after the first clean-up.
		new AppHandler(app).writeToFile("kept");
		start();
		assertTrue(ServiceMainTest.log().contains("kept"));
	}
}
