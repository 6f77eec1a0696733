/*
 * Edits and stores the emergency-help settings, lets the user pick emergency contacts, and runs
 * test actions. onActivityCreated looks up the views and attaches every listener. onResume
 * registers a battery receiver and fills the widgets from the shared preferences file. onPause
 * unregisters the receiver, writes the widgets back, closes the open dialog and cancels pending
 * tests. Picked contacts pass through setContactNo and handleContact into a comma-joined number
 * string plus a display label, and the test buttons post delayed runnables that hand the work to
 * HelpMeActions.
 */
package com.quasatec.help_me;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.help_me.utils.AppHandler;
import com.quasatec.help_me.utils.C;
import com.quasatec.help_me.utils.FragmentNavigationDrawer;
import com.quasatec.help_me.utils.HelpMeActions;
import com.quasatec.help_me.utils.LocationHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FragmentSettings extends Fragment {

	/**
	 * Request code passed to startActivityForResult in dialogSelectContact and matched in
	 * onActivityResult to recognise the contact-picker result.
	 */
	private static final int PICK_CONTACT = 1;
	private Switch cBoxEnableHelpMe;
	private RadioButton rBtnTriggerCall;
	private RadioButton rBtnTriggerSendSms;
	private RadioButton rBtnTriggerBoth;
	private CheckBox cBoxLowBttyTrigger;
	private CheckBox cBoxIncludeGpsInfo;
	private CheckBox cBoxIncludeBttyInfo;
	private TextView txtSelectContact;
	private EditText eTextHelpMeTimer;
	private EditText eTextCustomeSmsContent;
	private TextView txtGpsTextExample;
	private Button btnTestSms;
	private Button btnTestCall;
	private SharedPreferences prefs;
	/**
	 * Shared editor for every write in this class; each writer calls commit, which stores the
	 * changes synchronously before it returns.
	 */
	private SharedPreferences.Editor editor;
	private Context context;
	/**
	 * Holds the most recently shown dialog so onPause can dismiss it; each new dialog replaces the
	 * reference.
	 */
	private AlertDialog alert;
	/**
	 * Set in onAttach from the host activity; dialogPrimeUpgrade calls listOnClick(0, 0) on it
	 * when the user accepts.
	 */
	private FragmentNavigationDrawer.ListOnClickListener listener;
	/**
	 * Copy of the "cHelpMeOk" preference, reread on each click of the gated checkboxes so a value
	 * written elsewhere in the app applies without reloading this screen.
	 */
	private boolean cHelpMeOk;
	private AppHandler appHandler;
	private LinearLayout lytSelectContact;
	private LinearLayout lytEnableHelpMe;
	private LinearLayout lytLowBttyTrigger;
	private LinearLayout lytIncludeGpsInfo;
	private LinearLayout lytIncludeBttyInfo;
	private View viewMain;
	/**
	 * Created with the fragment, so runnables posted to it run on the thread that constructed the
	 * fragment; used for the delayed test SMS and call.
	 */
	private Handler handler = new Handler();
	/**
	 * versionName of the installed package, appended to the agreement preference key; it keeps its
	 * previous value, "" at first, when the lookup fails.
	 */
	private String version = "";

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The host activity serves as the context for preferences, receivers, dialogs and toasts
		// throughout the class.
		this.context = getActivity();
		this.viewMain = inflater.inflate(R.layout.fragment_settings, container,
				false);
		return this.viewMain;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Created first so the catch below can log with it.
			this.appHandler = new AppHandler(this.context);
			// All settings share the private "com.quasatec.help_me.Pref" file. Other parts of the app
			// read the same keys, such as emergencyContact and cHelpMeOk.
			this.prefs = this.context.getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE);
			this.editor = this.context.getSharedPreferences("com.quasatec.help_me.Pref", Context.MODE_PRIVATE).edit();
			this.lytEnableHelpMe = (LinearLayout) this.viewMain.findViewById(R.id.lytEnableHelpMe);
			this.lytSelectContact = (LinearLayout) this.viewMain.findViewById(R.id.lytSelectContact);
			this.lytLowBttyTrigger = (LinearLayout) this.viewMain.findViewById(R.id.lytLowBttyTrigger);
			this.lytIncludeGpsInfo = (LinearLayout) this.viewMain.findViewById(R.id.lytIncludeGpsInfo);
			this.lytIncludeBttyInfo = (LinearLayout) this.viewMain.findViewById(R.id.lytIncludeBttyInfo);
			this.eTextHelpMeTimer = (EditText) this.viewMain.findViewById(R.id.eTextHelpMeTimer);
			this.eTextCustomeSmsContent = (EditText) this.viewMain.findViewById(R.id.eTextCustomeSmsContent);
			this.cBoxEnableHelpMe = (Switch) this.viewMain.findViewById(R.id.cBoxEnableHelpMe);
			this.rBtnTriggerCall = (RadioButton) this.viewMain.findViewById(R.id.rBtnTriggerCall);
			this.rBtnTriggerSendSms = (RadioButton) this.viewMain.findViewById(R.id.rBtnTriggerSendSms);
			this.rBtnTriggerBoth = (RadioButton) this.viewMain.findViewById(R.id.rBtnTriggerBoth);
			this.cBoxLowBttyTrigger = (CheckBox) this.viewMain.findViewById(R.id.cBoxLowBttyTrigger);
			this.cBoxIncludeGpsInfo = (CheckBox) this.viewMain.findViewById(R.id.cBoxIncludeGpsInfo);
			this.cBoxIncludeBttyInfo = (CheckBox) this.viewMain.findViewById(R.id.cBoxIncludeBttyInfo);
			this.txtSelectContact = (TextView) this.viewMain.findViewById(R.id.txtSelectContact);
			this.txtGpsTextExample = (TextView) this.viewMain.findViewById(R.id.txtGpsTextExample);
			this.btnTestSms = (Button) this.viewMain.findViewById(R.id.btnTestSms);
			this.btnTestCall = (Button) this.viewMain.findViewById(R.id.btnTestCall);
			// Attaches all listeners once the views are found; this runs before onResume, so
			// loadSettings works on wired widgets and restoring a checked switch can already fire
			// its checked-change listener.
			this.onClick();
		} catch (final Exception e) {
			this.appHandler.saveErrorLog(null, e);
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// The cast throws ClassCastException when the host is not ActivityMain;
			// dialogPrimeUpgrade needs this listener.
			this.listener = (ActivityMain) activity;
		} catch (final ClassCastException e) {
			this.appHandler.saveErrorLog(null, e);
			// Rethrown with a clearer message so attaching to another activity fails at once.
			throw new ClassCastException(activity.toString() + " must be ActivityMain");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The battery broadcast is sticky, so registering soon delivers the current level, and the
		// receiver then refreshes the preview text set by loadSettings.
		this.loadReceiver(true);
		this.loadSettings();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume; unregistering a receiver that is not
		// registered throws, so the two calls must stay balanced.
		this.loadReceiver(false);
		// Writes the widget state so the next onResume, and any other reader of the file, sees the
		// edits.
		this.saveSettings("onPause");
		// Closes any dialog still tied to the screen being paused.
		if ((this.alert != null) && this.alert.isShowing())
			this.alert.dismiss();
		// Cancels a test still waiting out its 4 or 5 second delay, so it does not fire after the
		// user leaves.
		this.handler.removeCallbacks(this.smsRunnable);
		this.handler.removeCallbacks(this.callRunnable);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the contact-picker request is handled; a cancelled pick or a missing data Intent
		// leaves the saved contacts unchanged.
		switch (requestCode) {
		case PICK_CONTACT:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// The returned URI identifies the chosen contact; setContactNo reads its last
					// path segment as the contact id.
					final Uri contactData = data.getData();
					this.setContactNo(contactData);
				}
			}
			break;
		}
	}

	/**
	 * Tracks the battery level from ACTION_BATTERY_CHANGED and rebuilds the SMS preview only when
	 * the level differs from the stored one, so repeated broadcasts at the same level leave the
	 * text alone.
	 */
	private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context c, final Intent intent) {
			final String action = intent.getAction();
			try {
				if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					// EXTRA_LEVEL falls back to -1 when the broadcast carries no level.
					final int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					if (FragmentSettings.this.batteryLevel != batteryLevel) {
						FragmentSettings.this.batteryLevel = batteryLevel;
						FragmentSettings.this.txtGpsTextExample.setText(FragmentSettings.this.getSmsGpsContent());
					}
				}
			} catch (final Exception e) {
				FragmentSettings.this.appHandler.saveErrorLog(null, e);
			}
		}
	};

	/**
	 * Restores each widget from its preference key, with first-run defaults: call trigger
	 * selected, timer 24 hours, the switch and the three checkboxes off, and empty custom text.
	 */
	private final void loadSettings() {
		// setChecked fires the checked-change listener when the state changes, so restoring true
		// here opens dialogAgreement.
		this.cBoxEnableHelpMe.setChecked(this.prefs.getBoolean("cBoxEnableHelpMe", false));
		this.rBtnTriggerCall.setChecked(this.prefs.getBoolean("rBtnTriggerCall", true));
		this.rBtnTriggerSendSms.setChecked(this.prefs.getBoolean("rBtnTriggerSendSms", false));
		this.rBtnTriggerBoth.setChecked(this.prefs.getBoolean("rBtnTriggerBoth", false));
		this.cBoxLowBttyTrigger.setChecked(this.prefs.getBoolean("cBoxLowBttyTrigger", false));
		this.cBoxIncludeGpsInfo.setChecked(this.prefs.getBoolean("cBoxIncludeGpsInfo", false));
		this.cBoxIncludeBttyInfo.setChecked(this.prefs.getBoolean("cBoxIncludeBttyInfo", false));
		// Set before the hint below because getSmsDefaultContent reads the timer text into the
		// default message.
		this.eTextHelpMeTimer.setText("" + this.prefs.getInt("eTextHelpMeTimer", 24));
		this.eTextCustomeSmsContent.setText(this.prefs.getString("eTextCustomeSmsContent", ""));
		this.eTextCustomeSmsContent.setHint(this.getSmsDefaultContent());
		// The stored label is the text built by handleContact; the default is the "select contact"
		// caption plus the empty-list note.
		this.txtSelectContact.setText(this.prefs.getString("txtSelectContact", this.getString(R.string.select_contact) + ": \n"
				+ this.getString(R.string.select_contact_empty)));
		this.txtGpsTextExample.setText(this.getSmsGpsContent());
	}

	/**
	 * Registers for battery changes when on is true and unregisters otherwise; onResume and
	 * onPause are the callers.
	 */
	private final void loadReceiver(final boolean on) {
		if (on) {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			this.context.registerReceiver(this.mainReceiver, intentFilter);
		} else
			this.context.unregisterReceiver(this.mainReceiver);
	}

	/**
	 * Copies every widget into the editor and commits in one step; called from onPause.
	 */
	private final void saveSettings(final String msg) {

		this.editor.putBoolean("cBoxEnableHelpMe", this.cBoxEnableHelpMe.isChecked());
		this.editor.putBoolean("rBtnTriggerCall", this.rBtnTriggerCall.isChecked());
		this.editor.putBoolean("rBtnTriggerSendSms", this.rBtnTriggerSendSms.isChecked());
		this.editor.putBoolean("rBtnTriggerBoth", this.rBtnTriggerBoth.isChecked());
		this.editor.putBoolean("cBoxLowBttyTrigger", this.cBoxLowBttyTrigger.isChecked());
		this.editor.putBoolean("cBoxIncludeGpsInfo", this.cBoxIncludeGpsInfo.isChecked());
		this.editor.putBoolean("cBoxIncludeBttyInfo", this.cBoxIncludeBttyInfo.isChecked());
		// saveMaxTime stores 24 when the field holds no integer, for example when it was left
		// empty.
		this.editor.putInt("eTextHelpMeTimer", this.saveMaxTime(this.eTextHelpMeTimer));
		// The custom-text watcher already commits this on each edit; writing it here covers the
		// final state as well.
		this.editor.putString("eTextCustomeSmsContent", this.eTextCustomeSmsContent.getText().toString());
		this.editor.commit();

	}

	private final void onClick() {
		// Row layouts forward taps with performClick, so a tap on the row toggles the control and
		// also runs that control's own click listener.
		this.lytEnableHelpMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				FragmentSettings.this.cBoxEnableHelpMe.performClick();
			}
		});
		this.lytSelectContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				FragmentSettings.this.dialogSelectContact();
			}
		});
		this.lytLowBttyTrigger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				FragmentSettings.this.cBoxLowBttyTrigger.performClick();
			}
		});
		this.lytIncludeGpsInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				FragmentSettings.this.cBoxIncludeGpsInfo.performClick();
			}
		});
		this.lytIncludeBttyInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				FragmentSettings.this.cBoxIncludeBttyInfo.performClick();
			}
		});
		// Turning the switch on starts the agreement flow; turning it off opens no dialog.
		this.cBoxEnableHelpMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked)
					FragmentSettings.this.dialogAgreement();
			}
		});
		this.cBoxEnableHelpMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				if (FragmentSettings.this.cBoxEnableHelpMe.isChecked()) {
				}
			}
		});
		// Each trigger button clears the other two, so only the clicked one stays checked and is
		// saved as true.
		this.rBtnTriggerCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				FragmentSettings.this.rBtnTriggerSendSms.setChecked(false);
				FragmentSettings.this.rBtnTriggerBoth.setChecked(false);
			}
		});
		this.rBtnTriggerSendSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				FragmentSettings.this.rBtnTriggerCall.setChecked(false);
				FragmentSettings.this.rBtnTriggerBoth.setChecked(false);
			}
		});
		this.rBtnTriggerBoth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				FragmentSettings.this.rBtnTriggerCall.setChecked(false);
				FragmentSettings.this.rBtnTriggerSendSms.setChecked(false);
			}
		});
		// These options are only available once "cHelpMeOk" is set; otherwise offer the upgrade
		this.cBoxLowBttyTrigger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				// When the flag is unset, the upgrade dialog opens and the box is put back to
				// unchecked.
				FragmentSettings.this.cHelpMeOk = FragmentSettings.this.prefs.getBoolean("cHelpMeOk", false);
				if (!FragmentSettings.this.cHelpMeOk) {
					FragmentSettings.this.dialogPrimeUpgrade();
					FragmentSettings.this.cBoxLowBttyTrigger.setChecked(false);
				}
			}
		});
		this.cBoxIncludeGpsInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				FragmentSettings.this.cHelpMeOk = FragmentSettings.this.prefs.getBoolean("cHelpMeOk", false);
				if (!FragmentSettings.this.cHelpMeOk) {
					FragmentSettings.this.dialogPrimeUpgrade();
					FragmentSettings.this.cBoxIncludeGpsInfo.setChecked(false);
				}
				// Rebuilt after the check state settles, so the location part is dropped when the
				// box was reverted.
				FragmentSettings.this.txtGpsTextExample.setText(FragmentSettings.this.getSmsGpsContent());
			}
		});
		this.cBoxIncludeBttyInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				FragmentSettings.this.cHelpMeOk = FragmentSettings.this.prefs.getBoolean("cHelpMeOk", false);
				if (!FragmentSettings.this.cHelpMeOk) {
					FragmentSettings.this.dialogPrimeUpgrade();
					FragmentSettings.this.cBoxIncludeBttyInfo.setChecked(false);
				}
				// Rebuilt after the check state settles, so the battery line follows the final
				// state of the box.
				FragmentSettings.this.txtGpsTextExample.setText(FragmentSettings.this.getSmsGpsContent());
			}
		});
		this.eTextHelpMeTimer.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				// Keeps the timer within 1 to 48 hours as the user types; the setText inside
				// checkMaxTime triggers this watcher again once, and the clamped value then passes
				// unchanged.
				FragmentSettings.this.checkMaxTime(FragmentSettings.this.eTextHelpMeTimer, 48);
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			}
		});
		this.eTextCustomeSmsContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				// Commits on every keystroke, so the custom text is stored even before onPause
				// runs.
				FragmentSettings.this.editor.putString("eTextCustomeSmsContent", FragmentSettings.this.eTextCustomeSmsContent.getText().toString());
				FragmentSettings.this.editor.commit();
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			}
		});
		this.btnTestSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				// A test needs at least one saved number; without one the user sees a hint and the
				// contact dialog opens through the row's click.
				final String emergencyContact = FragmentSettings.this.getEmergencyContact();
				if (emergencyContact == null) {
					Toast.makeText(FragmentSettings.this.context, FragmentSettings.this.getString(R.string.select_contact_test), Toast.LENGTH_SHORT)
							.show();
					FragmentSettings.this.lytSelectContact.performClick();
				} else {
					// Both runnables are removed before posting, so at most one test, SMS or call,
					// is pending, and a second tap restarts the delay.
					FragmentSettings.this.handler.removeCallbacks(FragmentSettings.this.smsRunnable);
					FragmentSettings.this.handler.removeCallbacks(FragmentSettings.this.callRunnable);
					// 4 * 1000 ms gives a 4 second wait before the SMS test runs.
					FragmentSettings.this.handler.postDelayed(FragmentSettings.this.smsRunnable, 4 * 1000);
					Toast.makeText(FragmentSettings.this.context, FragmentSettings.this.getString(R.string.test_sms_run), Toast.LENGTH_SHORT).show();
				}

			}
		});
		this.btnTestCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				final String emergencyContact = FragmentSettings.this.getEmergencyContact();
				if (emergencyContact == null) {
					Toast.makeText(FragmentSettings.this.context, FragmentSettings.this.getString(R.string.select_contact_test), Toast.LENGTH_SHORT)
							.show();
					FragmentSettings.this.lytSelectContact.performClick();
				} else {
					FragmentSettings.this.handler.removeCallbacks(FragmentSettings.this.smsRunnable);
					FragmentSettings.this.handler.removeCallbacks(FragmentSettings.this.callRunnable);
					// The call test waits 5 * 1000 ms, that is 5 seconds.
					FragmentSettings.this.handler.postDelayed(FragmentSettings.this.callRunnable, 5 * 1000);
					Toast.makeText(FragmentSettings.this.context, FragmentSettings.this.getString(R.string.test_call_run), Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Builds a fresh HelpMeActions on each run and passes the last battery level seen by the
	 * receiver before calling handleSms.
	 */
	private final Runnable smsRunnable = new Runnable() {
		@Override
		public void run() {
			final HelpMeActions helpMeActions = new HelpMeActions(FragmentSettings.this.context);
			helpMeActions.setBttyLevel(FragmentSettings.this.batteryLevel);
			helpMeActions.handleSms();
		}
	};
	/**
	 * Calls through a fresh HelpMeActions; unlike the SMS test it passes no battery level.
	 */
	private final Runnable callRunnable = new Runnable() {
		@Override
		public void run() {
			final HelpMeActions helpMeActions = new HelpMeActions(FragmentSettings.this.context);
			helpMeActions.call();
		}
	};
	/**
	 * Written by mainReceiver and read by the preview and the SMS test; holds 0 until the first
	 * broadcast arrives.
	 */
	private int batteryLevel;

	/**
	 * Default SMS text shown as a hint, with the current timer text between the two string
	 * resources; a timer of 24 inserts " 24" after the first part.
	 */
	private String getSmsDefaultContent() {
		return this.context.getString(R.string.test_sms_content1) + " " + this.eTextHelpMeTimer.getText().toString()
				+ this.context.getString(R.string.test_sms_content2);
	}

	/**
	 * Builds the preview of the extra SMS lines from the two checkboxes and returns "" with both
	 * off. With level 57 the battery part reads "My phone battery: 57%", and when a last location
	 * exists a second block follows with a maps query "lat,lng" and the fix time as short time, a
	 * comma, then short date.
	 */
	private String getSmsGpsContent() {
		String btty = "";
		if (this.cBoxIncludeBttyInfo.isChecked())
			btty = "My phone battery: " + this.batteryLevel + "%";
		String gps = "";
		if (this.cBoxIncludeGpsInfo.isChecked()) {
			// The location part is left out when getLastLocation returns null.
			final Location loc = new LocationHandler(this.context, null).getLastLocation();
			if (loc != null)
				gps = "\nMy last location:\nhttp://maps.google.com/maps?q=" + loc.getLatitude() + "," + loc.getLongitude() + "\nTime located: "
						+ this.getTime(loc.getTime()) + "," + this.getDate(loc.getTime());
		}
		return btty + gps;
	}

	/**
	 * Formats the epoch-millisecond timestamp as a short date in the device locale.
	 */
	private String getDate(final long date) {
		final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		return df.format(new Date(date));
	}

	/**
	 * Formats the epoch-millisecond timestamp as a short time in the device locale.
	 */
	private String getTime(final long time) {
		final DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		return tf.format(new Date(time));
	}

	/**
	 * Resolves a picked contact to its phone numbers. With no numbers, the saved contacts are
	 * cleared through handleContact(null); with one number it is used directly; with several
	 * numbers a chooser dialog opens.
	 */
	private final void setContactNo(final Uri contactData) {
		try {
			final String id = contactData.getLastPathSegment();
			// Selects the Phone rows whose CONTACT_ID equals the id, one row per stored number.
			final Cursor phoneCur = this.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
			String phone;
			final ArrayList<String> phonesList = new ArrayList<String>();
			while (phoneCur.moveToNext()) {
				phone = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				phonesList.add(phone);
			}
			// Closed once all numbers are copied into the list, before any dialog opens.
			phoneCur.close();
			if (phonesList.size() == 0)
				this.handleContact(null);
			else if (phonesList.size() == 1)
				this.handleContact(phonesList.get(0));
			else {
				// setItems takes an array; the final array is also captured by the click listener
				// to map the tapped index to its number.
				final String[] phonesArr = new String[phonesList.size()];
				for (int i = 0; i < phonesList.size(); i++)
					phonesArr[i] = phonesList.get(i);

				final AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
				dialog.setTitle("Choose Phone No");
				dialog.setItems(phonesArr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int item) {
						FragmentSettings.this.handleContact(phonesArr[item]);
					}
				});
				// Stored in alert so onPause can dismiss the chooser.
				this.alert = dialog.show();
			}
		} catch (final Exception e) {
			this.appHandler.saveErrorLog(null, e);
		}
	}

	/**
	 * Looks the number up through PhoneLookup and returns the contact's display name. It falls
	 * back to the number itself when nothing matches, and to the unknown-number string when that
	 * is null.
	 */
	private final String getContactDisplayNameByNumber(final String number) {
		String name = number;
		try {
			final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			final String[] str = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
			final Cursor cursor = this.context.getContentResolver().query(uri, str, null, null, null);
			if (cursor != null)
				try {
					if (cursor.getCount() > 0) {
						// Only the first matching row is read.
						cursor.moveToNext();
						name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					}
				} finally {
					if (cursor != null)
						cursor.close();
				}
		} catch (final Exception e) {
			return name == null ? this.getString(R.string.unknown_number) : name;
		}
		return name == null ? this.getString(R.string.unknown_number) : name;
	}

	/**
	 * Comma-joined list of saved numbers, or null when none is saved.
	 */
	private final String getEmergencyContact() {
		return this.prefs.getString("emergencyContact", null);
	}

	/**
	 * A null number clears the list; otherwise the number is appended and the visible label grows
	 * by one numbered line.
	 */
	private final void handleContact(final String number) {
		if (number == null) {
			Toast.makeText(this.context, this.getString(R.string.select_contact_empty), Toast.LENGTH_LONG).show();
			this.deleteContact();
		} else {
			final String savedContacts = this.getEmergencyContact();
			String contactName = this.getContactDisplayNameByNumber(number);
			// Long names are cut to five characters plus "..", so "Emergency" becomes "Emerg..".
			if (contactName.length() > 5)
				contactName = contactName.substring(0, 5) + "..";
			if (savedContacts != null) {
				// The new line is numbered one past the saved count: with "111,222" saved, split
				// gives 2 entries and the added line reads "3)name(number)".
				final String[] contact = savedContacts.split(",");
				final String contactLabel = this.txtSelectContact.getText().toString() + "\n  " + (contact.length + 1) + ")" + contactName + "(" + number + ")";
				this.txtSelectContact.setText(contactLabel);
				this.saveContact(savedContacts + "," + number);
			} else {
				// The first contact's line also carries the select_contact_call suffix; lines
				// added later do not.
				this.txtSelectContact.setText(this.getString(R.string.select_contact) + ": \n" + "  1)" + contactName + "(" + number + ")-"
						+ this.getString(R.string.select_contact_call));
				this.saveContact(number);
			}
		}
	}

	/**
	 * Saves the label text and the number string together so loadSettings can restore the label
	 * without querying contacts again.
	 */
	private final void saveContact(final String number) {
		this.editor.putString("txtSelectContact", this.txtSelectContact.getText().toString());
		this.editor.putString("emergencyContact", number);
		this.editor.commit();
	}

	/**
	 * Removes all saved numbers at once and resets the label; putString with null removes the key,
	 * so getEmergencyContact then returns null.
	 */
	private final void deleteContact() {
		this.txtSelectContact.setText(this.getString(R.string.select_contact) + ": \n" + this.getString(R.string.select_contact_empty));
		this.editor.putString("txtSelectContact", this.txtSelectContact.getText().toString());
		this.editor.putString("emergencyContact", null);
		this.editor.commit();
	}

	/**
	 * Counts the comma-separated numbers: null gives 0 and "111,222" gives 2.
	 */
	private final int getContactCount(final String contact) {
		if (contact == null)
			return 0;
		final String[] contacts = contact.split(",");
		return contacts.length;
	}

	/**
	 * Resets out-of-range values with a toast, so 60 becomes 48 and 0 becomes 1; an empty field is
	 * left alone so the user can type again.
	 */
	private final void checkMaxTime(final EditText v, final int max) {
		try {
			if (!v.getText().toString().equals("")) {
				final int val = Integer.parseInt(v.getText().toString());
				if (val > max) {
					Toast.makeText(this.context, this.getString(R.string.maximum) + " " + max + "hrs", Toast.LENGTH_LONG).show();
					v.setText(max + "");
				} else if (val < 1) {
					Toast.makeText(this.context, this.getString(R.string.minimum) + " 1hr", Toast.LENGTH_LONG).show();
					v.setText("1");
				}
			}
		} catch (final NumberFormatException e) {
			// Text that does not parse as an int is logged and left as typed.
			new AppHandler(this.context).saveErrorLog(null, e);
		}
	}

	/**
	 * Parses the timer for saving and returns 24 when parsing fails.
	 */
	private final int saveMaxTime(final EditText v) {
		int val = 24;
		try {
			val = Integer.parseInt(v.getText().toString());
		} catch (final NumberFormatException e) {
			new AppHandler(this.context).saveErrorLog(null, e);
		}
		return val;
	}

	/**
	 * Offers actions based on how many numbers are saved. None gives only "new contact", one or
	 * two give "add" and "delete", and three or more give only "delete", so adding through this
	 * dialog stops at three.
	 */
	private final void dialogSelectContact() {
		final String savedContacts = this.getEmergencyContact();
		final int contactCount = this.getContactCount(savedContacts);
		final String items[];
		if (contactCount > 2)
			items = new String[] { this.getString(R.string.delete_contact) };
		else if (contactCount == 0)
			items = new String[] { this.getString(R.string.select_contact_new) };
		else
			items = new String[] { this.getString(R.string.select_contact_add), this.getString(R.string.delete_contact) };
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, android.R.layout.select_dialog_item, items);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(this.getString(R.string.select_contact));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				// Item indexes depend on the list above: index 0 deletes when contactCount > 2 and
				// otherwise opens the picker; index 1 exists only in the two-item list and
				// deletes.
				switch (item) {
				case 0:
					if (contactCount > 2)
						FragmentSettings.this.deleteContact();
					else {
						// The picker's result returns to onActivityResult with PICK_CONTACT.
						final Intent i = new Intent(Intent.ACTION_PICK);
						i.setType(ContactsContract.Contacts.CONTENT_TYPE);
						FragmentSettings.this.startActivityForResult(i, PICK_CONTACT);
					}
					break;
				case 1:
					FragmentSettings.this.deleteContact();
					break;
				}
			}
		});
		this.alert = builder.create();
		this.alert.show();
	}

	/**
	 * Shows the enable-agreement dialog unless its "don't show again" flag was saved for the
	 * current versionName. Choosing OK, or skipping the dialog, opens contact selection when no
	 * number is saved; "later" turns the switch back off.
	 */
	private final void dialogAgreement() {
		try {
			try {
				this.version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
			} catch (final PackageManager.NameNotFoundException e) {
				new AppHandler(this.context).saveErrorLog(null, e);
			}
			// The key includes the version, so each new versionName shows the dialog again.
			if (this.prefs.getBoolean("donShowDialogAgreement" + this.version, false)) {
				final String emergencyContact = this.getEmergencyContact();
				if (emergencyContact == null)
					this.lytSelectContact.performClick();
			} else {
				// Custom view with the note text above a "don't show again" checkbox, wrapped in a
				// ScrollView so long text can scroll.
				final ScrollView scrl = new ScrollView(this.context);
				final LinearLayout lyt = new LinearLayout(this.context);
				final TextView txt = new TextView(this.context);
				final CheckBox cBox = new CheckBox(this.context);
				final int pad = new C().dpToPx(this.context, 20);
				txt.setText(R.string.enable_help_me_note);
				cBox.setText(R.string.don_t_show_again);
				cBox.setPadding(pad, 0, 0, 0);
				lyt.setOrientation(LinearLayout.VERTICAL);
				lyt.setPadding(pad, pad, pad, pad);
				lyt.addView(txt);
				lyt.addView(cBox);
				scrl.addView(lyt);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
				builder.setTitle(this.getString(R.string.enable_help_me));
				builder.setMessage(this.getString(R.string.enable_help_me_desc));
				builder.setView(scrl);
				builder.setNegativeButton(this.getString(R.string.later), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						FragmentSettings.this.cBoxEnableHelpMe.setChecked(false);
						// The checkbox choice is saved from both buttons.
						FragmentSettings.this.editor.putBoolean("donShowDialogAgreement" + FragmentSettings.this.version, cBox.isChecked());
						FragmentSettings.this.editor.commit();
					}
				});
				builder.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						final String emergencyContact = FragmentSettings.this.getEmergencyContact();
						if (emergencyContact == null)
							FragmentSettings.this.lytSelectContact.performClick();
						FragmentSettings.this.editor.putBoolean("donShowDialogAgreement" + FragmentSettings.this.version, cBox.isChecked());
						FragmentSettings.this.editor.commit();
					}
				});
				this.alert = builder.create();
				this.alert.show();
			}
		} catch (final Exception e) {
			this.appHandler.saveErrorLog(null, e);
		}
	}

	/**
	 * Explains the locked options; OK calls the host listener with (0, 0), and "later" only closes
	 * the dialog.
	 */
	private final void dialogPrimeUpgrade() {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(this.getString(R.string.update_prime));
			builder.setMessage(this.getString(R.string.update_prime_desc));
			builder.setNegativeButton(this.getString(R.string.later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});
			builder.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					FragmentSettings.this.listener.listOnClick(0, 0);
				}
			});
			this.alert = builder.create();
			this.alert.show();
		} catch (final Exception e) {
			this.appHandler.saveErrorLog(null, e);
		}
	}
}
