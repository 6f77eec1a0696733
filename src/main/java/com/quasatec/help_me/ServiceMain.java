/*
 * Tracks how long the phone goes unused and acts for the user when that time runs out. One
 * receiver, registered once per instance, handles every broadcast. Screen-off arms a wake-up alarm
 * timer hours ahead. Screen-on attaches a 1x1 overlay, and the first touch anywhere cancels the
 * alarm, refreshes the foreground notification and removes the overlay. When the alarm fires with
 * this instance's token, HelpMeActions places a call or sends an SMS. A battery drop from 4 to 3
 * while not charging sends a low-battery SMS if that option is on.
 */
package com.quasatec.help_me;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;

import com.quasatec.help_me.utils.AppHandler;
import com.quasatec.help_me.utils.HelpMeActions;

import java.security.SecureRandom;

public class ServiceMain extends Service {

	/**
	 * Key of the extra that carries the token, so the receiver can ignore ACTIVATE_HELP_ME
	 * broadcasts that don't carry this instance's value.
	 */
	private static final String EXTRA_ACTIVATION_TOKEN = "activationToken";

	/**
	 * A new random value for each service instance; pendingIntent puts it into every alarm intent.
	 */
	private final String activationToken = Long.toString(new SecureRandom()
			.nextLong());
	/**
	 * Wall-clock time, in milliseconds, when the current alarm was armed; loadNotification
	 * measures inactivity from here.
	 */
	private long lastScreenOff;
	/**
	 * Non-null means handleAlarm armed an alarm that cancelAlarm has not cleared yet, so a second
	 * screen-off does not push the deadline back.
	 */
	private AlarmManager alarmManager;
	private WindowManager windowManager;
	private AppHandler appHandler;
	/**
	 * The overlay view; null means no window is attached, and addWindow and removeWindow keep this
	 * field in step with the window manager.
	 */
	private LinearLayout lytView;

	@Override
	public IBinder onBind(final Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	/**
	 * Last battery level seen, 0 until the first ACTION_BATTERY_CHANGED arrives.
	 */
	private int batteryLevel;

	/**
	 * Picks a branch by action; any exception is logged and never escapes onReceive.
	 */
	private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			try {
				if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					// check battery lvl
					final int bLevel = intent.getIntExtra(
							BatteryManager.EXTRA_LEVEL, -1);
					// Acts only when the level changes, so the step 4 then 3 fires once; a jump
					// such as 5 to 3 skips the check.
					if (batteryLevel != bLevel) {
						final SharedPreferences prefs = getSharedPreferences(
								"com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
						final boolean cBoxLowBttyTrigger = prefs.getBoolean(
								"cBoxLowBttyTrigger", false);
						if (cBoxLowBttyTrigger && batteryLevel == 4
								&& bLevel == 3) {
							// level just dropped from 4 to 3
							final int status = intent.getIntExtra(
									BatteryManager.EXTRA_STATUS, -1);
							// A missing status (-1) counts as not charging, as do full and
							// discharging.
							final boolean notCharging = status != BatteryManager.BATTERY_STATUS_CHARGING;
							if (notCharging) {
								final HelpMeActions helpMe = new HelpMeActions(
										context);
								helpMe.setSmsType(2);
								helpMe.setBttyLevel(bLevel);
								helpMe.handleSms();
							}
						}
						// remember current lvl
						batteryLevel = bLevel;
					}
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					// Makes the next touch detectable; addWindow does nothing if the overlay is
					// already attached.
					addWindow();
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					// Arms the inactivity alarm unless one is already pending.
					handleAlarm();
				} else if (action.equals(getPackageName()
						+ ".ACTIVATE_HELP_ME")) {
					// Drops activation broadcasts without a matching token.
					if (!activationToken.equals(intent
							.getStringExtra(EXTRA_ACTIVATION_TOKEN))) {
						return;
					}
					final SharedPreferences prefs = getSharedPreferences(
							"com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
					final boolean rBtnTriggerCall = prefs.getBoolean(
							"rBtnTriggerCall", true);
					final HelpMeActions helpMe = new HelpMeActions(context);
					if (rBtnTriggerCall) {
						helpMe.call();
					} else {
						// SMS branch: after sending, clears and re-arms the alarm, so with timer
						// 24 another SMS follows 24 hours later unless the phone is touched first.
						helpMe.setBttyLevel(batteryLevel);
						helpMe.handleSms();
						cancelAlarm(pendingIntent(".ACTIVATE_HELP_ME"));
						handleAlarm();
					}
				} else if (action.equals(getPackageName()
						+ ".SMS_SENT_RESULT")) {
					// Logs the result code that the sender attached to this broadcast.
					appHandler.writeToFile("ServiceMain>SMS_SENT_RESULT: "
							+ getResultCode());
				} else if (action.equals(getPackageName()
						+ ".SMS_DELIVERY_RESULT")) {
					appHandler.writeToFile("ServiceMain>SMS_DELIVERY_RESULT: "
							+ getResultCode());
				} else if (action.equals(getPackageName()
						+ ".OPEN_SETTINGS")) {
					// A new task is required because the activity is started from a service, not
					// an activity.
					final Intent i = new Intent(context, ActivityMain.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			} catch (final Exception e) {
				appHandler.saveErrorLog(null, e);
			}
		}
	};

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		try {
			// appHandler is null only on this instance's first start; each later startService call
			// runs this method again.
			final boolean running = appHandler != null;
			appHandler = new AppHandler(this);
			appHandler.writeToFile("/BackupRecord.txt",
					"ServiceMain>onStartCommand");
			loadSettings();
			// Called only for its effect: FLAG_UPDATE_CURRENT rewrites the extras of a matching
			// pending intent, so an alarm armed before a restart now carries this instance's
			// token.
			pendingIntent(".ACTIVATE_HELP_ME");
			// A running service keeps its one registration: a second would deliver each broadcast
			// twice.
			if (!running)
				loadReceiver(true);
		} catch (final Exception e) {
			appHandler.saveErrorLog(null, e);
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			loadReceiver(false);
			cancelAlarm(pendingIntent(".ACTIVATE_HELP_ME"));
			removeWindow();
			stopForeground(true);
		} catch (final Exception e) {
			appHandler.saveErrorLog(null, e);
		}
		super.onDestroy();
	}

	private final void loadSettings() {
	}

	private final void loadReceiver(final boolean on) {
		if (on) {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(getPackageName()
					+ ".ACTIVATE_HELP_ME");
			intentFilter.addAction(getPackageName()
					+ ".SMS_SENT_RESULT");
			intentFilter.addAction(getPackageName()
					+ ".SMS_DELIVERY_RESULT");
			intentFilter
					.addAction(getPackageName() + ".OPEN_SETTINGS");
			registerReceiver(mainReceiver, intentFilter);
		} else {
			unregisterReceiver(mainReceiver);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private final void loadNotification() {
		try {
			// Removes the previous notification before the new one is posted.
			stopForeground(true);
			final SharedPreferences prefs = getSharedPreferences(
					"com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
			final int timer = prefs.getInt("eTextHelpMeTimer", 24);
			final long inActiveTime = System.currentTimeMillis()
					- lastScreenOff;
			// Example: 90,061,000 ms gives day 1, hr 1, min 1, sec 1, shown as days, hours and
			// minutes; seconds appear only under one minute.
			final int sec = (int) (inActiveTime / 1000 % 60);
			final int min = (int) (inActiveTime / (1000 * 60) % 60);
			final int hr = (int) (inActiveTime / (1000 * 60 * 60) % 24);
			final int day = (int) (inActiveTime / (1000 * 60 * 60 * 24));
			String inActiveStr;
			if (day > 0) {
				inActiveStr = day + getString(R.string.day) + hr
						+ getString(R.string.hr) + min + getString(R.string.min);
			} else if (hr > 0) {
				inActiveStr = hr + getString(R.string.hr) + min
						+ getString(R.string.min);
			} else if (min > 0) {
				inActiveStr = min + getString(R.string.min);
			} else {
				inActiveStr = sec + getString(R.string.sec);
			}

			// Tapping the notification sends OPEN_SETTINGS, which mainReceiver turns into an
			// ActivityMain launch.
			final Intent iOpenSettings = new Intent(getPackageName()
					+ ".OPEN_SETTINGS");
			final PendingIntent openSettings = PendingIntent.getBroadcast(this,
					0, iOpenSettings, 0);

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setOngoing(true)
					.setSmallIcon(R.drawable.app_icon_small)
					.setContentTitle(
							getString(R.string.trigger_time) + ": " + timer
									+ getString(R.string.hr))
					.setContentText(
							getString(R.string.last_inactive_time) + ": "
									+ inActiveStr).setContentIntent(openSettings)
					.setPriority(NotificationCompat.PRIORITY_MIN);

			// NotificationCompat.Builder.build() is used from API 16 on, getNotification() before
			// that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				startForeground(1, builder.build());
			} else {
				startForeground(1, builder.getNotification());
			}
		} catch (final NoSuchMethodError e) {
			appHandler.writeToFile("/BackupRecord.txt", "NoSuchMethodError: "
					+ e);
			e.printStackTrace();
		} catch (final Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}

	/**
	 * A 1x1, non-focusable window at the top-left; FLAG_WATCH_OUTSIDE_TOUCH delivers touches
	 * elsewhere as ACTION_OUTSIDE. The cBoxCollapseFullIcon preference (default true) picks the
	 * window type.
	 */
	private final LayoutParams windowParam() {
		final SharedPreferences prefs = getSharedPreferences(
				"com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
		final boolean cBoxFullIcon = prefs.getBoolean("cBoxCollapseFullIcon",
				true);

		final LayoutParams windowPr = new LayoutParams();
		windowPr.format = PixelFormat.RGBA_8888;
		windowPr.type = cBoxFullIcon ? LayoutParams.TYPE_SYSTEM_ERROR
				: LayoutParams.TYPE_SYSTEM_ALERT;
		windowPr.width = 1;
		windowPr.height = 1;
		windowPr.flags = LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| LayoutParams.FLAG_NOT_FOCUSABLE;
		windowPr.gravity = Gravity.TOP | Gravity.LEFT;
		windowPr.x = 0;
		windowPr.y = 0;
		return windowPr;
	}

	private final void checkWindowManager() {
		if (windowManager == null) {
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		}
	}

	private final void addWindow() {
		checkWindowManager();
		appHandler.writeToFile("ServiceMain>addWindow>lytView: " + lytView);
		// Guards against adding the same view twice.
		if (lytView == null) {
			lytView = lytView();
			windowManager.addView(lytView, windowParam());
		}
	}

	private final void removeWindow() {
		checkWindowManager();
		try {
			appHandler.writeToFile("ServiceMain>removeWindow>lytView: "
					+ lytView);
			if (lytView != null) {
				windowManager.removeView(lytView);
				// Clearing the field lets the next addWindow attach a new overlay.
				lytView = null;
			}
		} catch (final Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}

	private LinearLayout lytView() {
		final LinearLayout lyt = new LinearLayout(this);
		lyt.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(final View v, final MotionEvent m) {
				// Every event is consumed, and only ACTION_OUTSIDE acts.
				switch (m.getActionMasked()) {
				case MotionEvent.ACTION_OUTSIDE:
					appHandler
							.writeToFile("ServiceMain>lytView>onTouch>ACTION_OUTSIDE");
					// A touch counts as activity: the notification shows inactivity since
					// lastScreenOff, the alarm is dropped, and removing the window means only the
					// first touch after screen-on counts.
					loadNotification();
					cancelAlarm(pendingIntent(".ACTIVATE_HELP_ME"));
					removeWindow();
					break;
				default:
					break;
				}
				return true;
			}
		});
		return lyt;
	}

	/**
	 * The same action with request code 0 always names the same pending intent, because intent
	 * matching ignores extras, so cancel finds the alarm that was set.
	 */
	private final PendingIntent pendingIntent(final String action) {
		final Intent intent = new Intent(getPackageName() + action);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_ACTIVATION_TOKEN, activationToken);
		return PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private final void handleAlarm() {
		appHandler.writeToFile("ServiceMain>setAlarmWakeup: " + alarmManager);
		try {
			// On failure the field is reset, so the next screen-off tries again.
			if (alarmManager == null) {
				final SharedPreferences prefs = getSharedPreferences(
						"com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
				final int timer = prefs.getInt("eTextHelpMeTimer", 24);
				lastScreenOff = System.currentTimeMillis();
				alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				// RTC_WAKEUP fires even while the device sleeps; with timer 24 the alarm is due at
				// now plus 24 × 3,600,000 ms.
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis()
								+ (timer * AlarmManager.INTERVAL_HOUR),
						pendingIntent(".ACTIVATE_HELP_ME"));
			}
		} catch (final Exception e) {
			appHandler.saveErrorLog(null, e);
			alarmManager = null;
		}
	}

	private final void cancelAlarm(PendingIntent pi) {
		appHandler.writeToFile("ServiceMain>cancelAlarm: " + alarmManager);
		try {
			// The cancel always reaches the system: after a restart the field is unset while the
			// alarm set before may still be pending.
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pi);
			// Clearing the field lets the next handleAlarm arm a fresh alarm.
			alarmManager = null;
		} catch (final Exception e) {
			appHandler.saveErrorLog(null, e);
			alarmManager = null;
		}
	}
}
