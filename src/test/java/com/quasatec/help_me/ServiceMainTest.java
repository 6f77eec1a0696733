/*
 * Drives ServiceMain through the broadcasts it reacts to (screen off and on, battery changes, boot
 * and the package's ACTIVATE_HELP_ME action) and checks its alarms, overlay, notification, calls
 * and texts. send and fire deliver a broadcast or PendingIntent and then idle the main looper, so
 * receivers have run before any assert. The flow under test: screen off schedules a wake-up alarm
 * 24 hours ahead, screen on adds an overlay view, and a touch on it cancels the alarm and removes
 * the view. When the alarm fires, the service calls, texts or does both, as the trigger
 * preferences say. Calls are counted from started activities and texts from SmsDevice.sent.
 */
package com.quasatec.help_me;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.quasatec.help_me.utils.C;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceMainTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
	/**
	 * Robolectric's alarm shadow lists what AlarmManager holds, so cancellation shows up as an
	 * empty list.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void noTextsYet()
	{
		// sent is static and shared, so it is emptied before each test.
		SmsDevice.sent.clear();
	}

	private static TextMultipartParams last()
	{
		// null when nothing was texted, which lets asserts check that no text went out.
		return SmsDevice.sent.isEmpty() ? null : SmsDevice.sent.get(SmsDevice.sent.size() - 1);
	}

	/**
	 * Start ids 1 and 2 reach onStartCommand, so each check below also holds after a repeated
	 * start.
	 */
	private ServiceController<ServiceMain> start()
	{
		// Started twice, as each close of the main screen does
		return Robolectric.buildService(ServiceMain.class, new Intent(app, ServiceMain.class)).create().startCommand(0, 1).startCommand(0, 2);
	}

	private void send(Intent intent)
	{
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fire(PendingIntent alarm) throws Exception
	{
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void battery(int level, int status)
	{
		// Only the level and the charging status are put in the battery broadcast.
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	private int calls()
	{
		int n = 0;
		// Drains every started activity and counts the calls, so each later call() sees only
		// activities started since.
		for(Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			if(Intent.ACTION_CALL.equals(i.getAction()))
				n++;
		return n;
	}

	static String log() throws Exception
	{
		File log = new File(C.EXT_STORAGE_DIR, "CHelpMeLog.txt");
		// Package-visible so HelpMeActionsTest can read the same log; it returns an empty string
		// until the file is written.
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	private static List<View> overlay(ServiceMain service)
	{
		// The views the service has added to the window manager, which is where the overlay lives.
		return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void aTouchAfterARestartCancelsTheAlarmOfTheKilledService()
	{
		// The alarm is scheduled before the service exists, as if left by an earlier instance, and
		// the touch must still remove it.
		Intent activate = new Intent(app.getPackageName() + ".ACTIVATE_HELP_ME").setPackage(app.getPackageName());
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, PendingIntent.getBroadcast(app, 0, activate, 0));
		ServiceMain service = start().get();
		send(new Intent(Intent.ACTION_SCREEN_ON));
		// ACTION_OUTSIDE is enough; the touch need not land inside the overlay.
		overlay(service).get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void activityCloseAndBootStartTheServiceOnlyWhenEnabled()
	{
		// With the service disabled, closing the activity only stops it, and a boot broadcast
		// starts nothing.
		Robolectric.buildActivity(ActivityMain.class).setup().destroy();
		assertEquals(ServiceMain.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());

		// Once cBoxEnableHelpMe is set, both the activity close and the boot broadcast start the
		// service.
		prefs.edit().putBoolean("cBoxEnableHelpMe", true).commit();
		Robolectric.buildActivity(ActivityMain.class).setup().destroy();
		assertEquals(ServiceMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ServiceMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void screenOffArmsScreenOnAddsOverlayAndFirstTouchDisarmsWithNotification() throws Exception
	{
		ServiceMain service = start().get();
		long before = System.currentTimeMillis();
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The default trigger is 24 hours after the screen goes off, with a tolerance of 1000 ms
		// for the time the broadcast took.
		assertEquals(24 * AlarmManager.INTERVAL_HOUR, alarm.triggerAtTime - before, 1000);
		// A second screen-off neither adds an alarm nor moves its trigger time.
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);

		send(new Intent(Intent.ACTION_SCREEN_ON));
		// Repeated screen-ons keep a single overlay view.
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(1, overlay(service).size());
		overlay(service).get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(overlay(service).isEmpty());

		Notification n = shadowOf(service).getLastForegroundNotification();
		// The title keeps a trailing space after the hours.
		assertEquals("Trigger time: 24h ", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Last inactive: "));
		// Tapping the notification opens ActivityMain.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alarmCallsOrTextsAndRearmsAndNeedsTheToken() throws Exception
	{
		prefs.edit().putString("emergencyContact", "111").commit();
		start();
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		// Neither activation broadcast, one without a token and one with a wrong token, causes a
		// call; only firing the alarm's own PendingIntent does.
		send(new Intent(app.getPackageName() + ".ACTIVATE_HELP_ME"));
		send(new Intent(app.getPackageName() + ".ACTIVATE_HELP_ME").putExtra("activationToken", "guess"));
		assertEquals(0, calls());
		PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
		fire(alarm);
		// By default the alarm calls and does not text.
		assertEquals(1, calls());
		assertNull(last());

		// In SMS mode the contact is texted, no call is made, and the alarm is scheduled again, so
		// exactly one remains.
		prefs.edit().putBoolean("rBtnTriggerCall", false).putBoolean("rBtnTriggerSendSms", true).commit();
		fire(alarm);
		assertEquals("111", last().getDestinationAddress());
		assertEquals(0, calls());
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The SMS results are logged
		last().getSentIntents().get(0).send(Activity.RESULT_OK);
		// RESULT_OK is -1, which is why the logged results read -1.
		last().getDeliveryIntents().get(0).send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(log().contains("SMS_SENT_RESULT: -1"));
		assertTrue(log().contains("SMS_DELIVERY_RESULT: -1"));

		// With both set, the alarm calls again as well as texting.
		prefs.edit().putBoolean("rBtnTriggerSendSms", false).putBoolean("rBtnTriggerBoth", true).commit();
		fire(alarm);
		assertEquals(1, calls());
	}

	@Test
	public void lowBatterySmsOnlyOnAFallFromFourToThreeWhileNotCharging() throws Exception
	{
		prefs.edit().putString("emergencyContact", "111").commit();
		start();
		battery(4, BatteryManager.BATTERY_STATUS_DISCHARGING);
		battery(3, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertNull("option off", last());

		prefs.edit().putBoolean("cBoxLowBttyTrigger", true).commit();
		// Falls while charging are ignored, and a jump from 5 straight to 3 skips the step from 4,
		// so neither sends.
		battery(4, BatteryManager.BATTERY_STATUS_CHARGING);
		battery(3, BatteryManager.BATTERY_STATUS_CHARGING);
		battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
		battery(3, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertNull(last());

		// Only a drop from 4 to 3 while discharging sends the low-battery text.
		battery(4, BatteryManager.BATTERY_STATUS_DISCHARGING);
		battery(3, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("My phone battery is low: 3%", last().getParts().get(0));
	}

	@Test
	public void stoppingUnregistersCancelsTheAlarmAndLeavesTheForeground()
	{
		ServiceController<ServiceMain> c = start();
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		send(new Intent(Intent.ACTION_SCREEN_ON));
		// Destroying the service cancels its alarm, removes the overlay and leaves the foreground.
		// A later screen-off then schedules nothing, because its receiver is unregistered.
		c.destroy();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue("overlay removed", overlay(c.get()).isEmpty());
		assertTrue(shadowOf(c.get()).isForegroundStopped());
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
