/*
 * Runs the auto-reply screen. Two toggles choose whether to answer texts, calls or both, a
 * checkbox with a time picker sets an automatic shut-off, and an auto-complete field edits the
 * reply message. Toggle and timer changes are stored at once through static PersistentSettings
 * calls, and calcNewResponseState folds both toggles into one AutoRespondStates value. onPause
 * stores the whole screen state again, redraws the home-screen widget's on/off image and clears
 * notifications when replies are off. The views sit in static fields so the static refreshForAlarm
 * can reset them, and the nested TimePickerFragment schedules the shut-off broadcast through
 * AlarmManager.
 */
package com.client.SMSAnsweringMachine.UserInterface;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RemoteViews;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.client.SMSAnsweringMachine.AlarmReceiver;
import com.client.SMSAnsweringMachine.PersistentSettings;
import com.client.SMSAnsweringMachine.PersistentSettings.AutoRespondStates;
import com.client.SMSAnsweringMachine.R;
import com.client.SMSAnsweringMachine.SMSWidgetProvider;
import com.client.SMSAnsweringMachine.SendMessageService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Covers the Date getHours/setHours calls, the old Contacts provider and managedQuery used below.
 */
@SuppressWarnings("deprecation")
public class MainFragment extends TabFragmentBase {

	private String TAG = "MainActivity";
	FragmentActivity mFragmentActivity;

	final Random rnd = new Random();

	AdView mAdView;

	/**
	 * Static so refreshForAlarm can reach them without an instance; each onCreateView overwrites
	 * them with the newly inflated views, so they point at the most recently built screen.
	 */
	private static CheckBox mPickTimeCheckBox;
	private static ToggleButton mTurnOnTextResponseToggleButton;
	private static ToggleButton mTurnOnCallResponseToggleButton;
	/**
	 * Last time chosen in a picker, as hourOfDay 0–23 and minute 0–59; TimePickerFragment writes
	 * these through the fragment it finds.
	 */
	private int mHour;
	private int mMinute;
	/**
	 * Created lazily in onCreateView, onResume or refreshForAlarm and shared by every instance
	 * because it is static.
	 */
	private static PersistentSettings mPersistentVals = null;
	/**
	 * Read from the launching intent; with no extras it keeps the int default 0, which equals
	 * AppWidgetManager.INVALID_APPWIDGET_ID. It only feeds log lines.
	 */
	int mAppWidgetId;

	public static final String INTENT_ALARM_FIRED = "INTENT_ALARM_FIRED";

	AutoCompleteTextView mCustomMessageEdit;

	protected static final int MAINMENU_ADDMESSAGE = 2000;
	protected static final int MAINMENU_SHARE = 2001;
	protected static final int MAINMENU_ABOUT = 2002;
	protected static final int MAINMENU_SETTINGS = 2003;
	static int splashFreq = 0;
	/**
	 * Both ids are 1000, but one is a dialog id and the other a request code, so they never meet
	 * in the same switch.
	 */
	protected static final int TIME_DIALOG_ID = 1000;
	protected static final int ACTIVITY_RESPONSE_PICK_CONTACT = 1000;

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public int getTitleStringId() {
		return R.string.menu_auto_reply;
	}

	@Override
	public int getIconResourceId() {
		return android.R.drawable.ic_menu_send;
	}

	// Listener for the time picker dialog created in onCreateDialog.
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		// Same steps as TimePickerFragment.onTimeSet, but working on this fragment's own fields.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			PersistentSettings.setTimerHourMinute(mHour, mMinute);

			updateDisplay(mHour, mMinute);
			// Each setChecked fires its toggle's listener, which rewrites the stored state, so the
			// call toggle below reads the state the text toggle's listener just stored; neither is
			// OFF once one toggle is on, so both end up checked.
			mPickTimeCheckBox.setChecked(PersistentSettings.useTimer());
			mTurnOnTextResponseToggleButton
					.setChecked(!PersistentSettings.getAutoRespondState()
							.equals(AutoRespondStates.AUTO_RESPOND_OFF));
			mTurnOnCallResponseToggleButton
					.setChecked(!PersistentSettings.getAutoRespondState()
							.equals(AutoRespondStates.AUTO_RESPOND_OFF));
			// An alarm is set only while the shut-off checkbox is on; the checkbox's own listener
			// has already stored useTimer(true) before the picker opened.
			if (PersistentSettings.useTimer()) {

				Calendar c = Calendar.getInstance();
				// Rolls to tomorrow when the chosen time has already passed today. Example: at
				// 22:30, choosing 7:15 gives 22 > 7, so a day is added and the alarm lands
				// tomorrow at 7:15; choosing 23:00 leaves it today.
				if ((c.getTime().getHours() > mHour)
						|| ((c.getTime().getHours() == mHour) && (c.getTime()
								.getMinutes() > mMinute))) {
					c.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Construct the date for the alarm's activiation.
				Date date = c.getTime();
				// Only hours and minutes are replaced, so the seconds and milliseconds of the
				// current moment carry over into the alarm time.
				date.setHours(mHour);
				date.setMinutes(mMinute);

				Intent intent = new Intent(mFragmentActivity,
						AlarmReceiver.class);
				intent.putExtra("alarm_message", "Something");

				// Request code 0 with flags 0 returns the existing PendingIntent for an equal
				// intent, and AlarmManager.set with an equal PendingIntent replaces the earlier
				// alarm, so picking a new time moves the one shut-off rather than adding another.
				PendingIntent mAlarmSender = PendingIntent.getBroadcast(
						mFragmentActivity, 0, intent, 0);

				// Get the alarm manager service and schedule the alarm
				AlarmManager am = (AlarmManager) mFragmentActivity
						.getSystemService(Activity.ALARM_SERVICE);
				// RTC counts wall-clock time and does not wake a sleeping device; the broadcast is
				// delivered when the device next wakes.
				am.set(AlarmManager.RTC, date.getTime(),
						mAlarmSender);
			}
		}
	};

	/**
	 * Rewrites the checkbox label with the shut-off time as a phrase relative to now, using the
	 * same roll-to-tomorrow rule as the alarm code. The isAdded guard is needed because
	 * getResources throws on a fragment that is not attached.
	 */
	private void updateDisplay(int hour, int minute) {
		if (isAdded()) {
			Calendar c = Calendar.getInstance();
			if ((c.getTime().getHours() > hour)
					|| ((c.getTime().getHours() == hour) && (c.getTime()
							.getMinutes() > minute))) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			Date date = c.getTime();
			date.setHours(hour);
			date.setMinutes(minute);

			CharSequence shutOffString = " "
					+ DateUtils.getRelativeTimeSpanString(mFragmentActivity,
							date.getTime(), true);
			// With the timer off the computed time is discarded and the label ends in the not-set
			// string instead.
			if (!PersistentSettings.useTimer()) {
				shutOffString = " "
						+ getResources()
								.getString(R.string.autoshutoffNotSet);
			}

			mPickTimeCheckBox.setText(getResources().getString(
					R.string.autoshutoff)
					+ shutOffString);
		}
	}

	// Turn off the stop state if user has it set.
	public static void refreshForAlarm(Context context,
			CharSequence shutOffString) {
		// Needs onCreateView to have run in this process, since the static views are used first.
		// Toggle listeners, if attached, store their own states here; the explicit OFF stored
		// after them overwrites whatever they wrote.
		mPickTimeCheckBox.setChecked(false);
		mTurnOnTextResponseToggleButton.setChecked(false);
		mTurnOnCallResponseToggleButton.setChecked(false);
		if (mPersistentVals == null) {
			mPersistentVals = PersistentSettings.getInstance(context
					.getApplicationContext());
		}
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_OFF);
		PersistentSettings.useTimer(false);
		// Replaces the whole label with the caller's text, unlike updateDisplay, which prefixes
		// the autoshutoff string.
		mPickTimeCheckBox.setText(shutOffString);
	}

	private OnCheckedChangeListener checkTextChangedListener = new OnCheckedChangeListener() {

		// Combines the new text setting with the call toggle's current state, stores the result,
		// and on turning on asks whether to silence new-text notifications unless the
		// turn_off_silence_prompts setting is true.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			boolean callState = mTurnOnCallResponseToggleButton.isChecked();
			AutoRespondStates newState = calcNewResponseState(isChecked,
					callState);

			// calcNewResponseState may uncheck the shut-off checkbox as a side effect when both
			// toggles end up off.
			PersistentSettings.setAutoRespondState(newState);

			final boolean turnOffPrompts = PersistentSettings.getInstance(
					getActivity()).getBooleanValue("turn_off_silence_prompts",
					false);

			if (isChecked && !turnOffPrompts) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						getActivity());
				dialog.setTitle(getResources().getString(R.string.app_name));
				dialog.setMessage(getResources().getString(
						R.string.silence_notification_for_new_text));
				dialog.setIcon(R.drawable.icon);

				// Only the buttons write the silence flag; dismissing the dialog another way
				// leaves it unchanged.
				dialog.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PersistentSettings.getInstance(
										mFragmentActivity).setSilenceText(
										false);
							}
						});

				dialog.setPositiveButton(
						getResources().getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PersistentSettings.getInstance(
										mFragmentActivity)
										.setSilenceText(true);
								Toast.makeText(
										mFragmentActivity,
										getResources().getString(
												R.string.new_texts_silenced),
										Toast.LENGTH_SHORT).show();
							}
						});

				dialog.create().show();
			}
			Map<String, String> event = new HashMap<String, String>();
			event.put(TAG, "Turned on/off: " + String.valueOf(isChecked));

		}
	};

	private OnCheckedChangeListener checkCallChangedListener = new OnCheckedChangeListener() {

		// Mirror of the text listener: combines with the text toggle's state and offers to silence
		// call notifications through setSilencePhone.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			boolean textState = mTurnOnTextResponseToggleButton.isChecked();
			AutoRespondStates newState = calcNewResponseState(textState,
					isChecked);

			PersistentSettings.setAutoRespondState(newState);

			final boolean turnOffPrompts = PersistentSettings.getInstance(
					getActivity()).getBooleanValue("turn_off_silence_prompts",
					false);

			if (isChecked && !turnOffPrompts) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						mFragmentActivity);
				dialog.setTitle(getResources().getString(R.string.app_name));
				dialog.setMessage(getResources().getString(
						R.string.silence_notification_for_calls));
				dialog.setIcon(R.drawable.icon);

				dialog.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PersistentSettings.getInstance(
										mFragmentActivity)
										.setSilencePhone(false);
							}
						});

				dialog.setPositiveButton(
						getResources().getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PersistentSettings.getInstance(
										mFragmentActivity)
										.setSilencePhone(true);
								Toast.makeText(
										mFragmentActivity,
										getResources().getString(
												R.string.calls_silenced),
										Toast.LENGTH_SHORT).show();
							}
						});
				dialog.create().show();
			}
			Map<String, String> event = new HashMap<String, String>();
			event.put(TAG, "Turned on/off: " + String.valueOf(isChecked));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflating with a null parent means the root element's layout parameters are ignored.
		View v = inflater.inflate(R.layout.main, null);

		// Captured here and used by callbacks that run later, after getActivity may already have
		// changed.
		mFragmentActivity = getActivity();
		if (mPersistentVals == null) {
			mPersistentVals = PersistentSettings
					.getInstance(mFragmentActivity);
		}
		mTurnOnCallResponseToggleButton = (ToggleButton) v
				.findViewById(R.id.phoneCallToggleButton);
		mTurnOnTextResponseToggleButton = (ToggleButton) v
				.findViewById(R.id.textMessagesToggleButton);
		mPickTimeCheckBox = (CheckBox) v.findViewById(R.id.autoShutoffCheckbox);

		loadAdView(v);

		// Get the saved message and show it in the edit view
		mCustomMessageEdit = (AutoCompleteTextView) v
				.findViewById(R.id.CustomMessage);
		// Hides the soft keyboard after one second, once the field is attached and has a window
		// token.
		mCustomMessageEdit.postDelayed(new Runnable() {
			public void run() {
				if (mFragmentActivity != null) {
					InputMethodManager imm = (InputMethodManager) mFragmentActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							mCustomMessageEdit.getWindowToken(), 0);
				}
			}
		}, 1000);
		ArrayList<String> responseList = mPersistentVals
				.getAutoResponseList(mFragmentActivity);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				this.getActivity(), android.R.layout.select_dialog_item,
				responseList);
		mCustomMessageEdit.setAdapter(arrayAdapter);
		String currentMessage = PersistentSettings.getCustomMessage();
		mCustomMessageEdit.setText(currentMessage);
		// Message text is checked against the saved list only when the field loses focus, not on
		// every keystroke.
		mCustomMessageEdit
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// If the message is not in the list, add it
						if (!hasFocus) {
							String newMessage = mCustomMessageEdit.getText()
									.toString();
							ArrayList<String> responseList = mPersistentVals
									.getAutoResponseList(mFragmentActivity);
							// A match stops the loop; reaching the last index without a match
							// appends the text. Example: list [A, B] with text C: index 0 misses,
							// index 1 is last so C is appended, size becomes 3, index 2 then
							// matches C and the loop ends.
							for (int index = 0; index < responseList.size(); index++) {
								if (responseList.get(index).equals(newMessage)) {
									break;
								}
								if (index == (responseList.size() - 1)) {
									responseList.add(newMessage);
									ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
											getActivity(),
											android.R.layout.simple_dropdown_item_1line,
											responseList);
									mCustomMessageEdit.setAdapter(arrayAdapter);
									// Stores the grown list under KEY_SAVED_MESSAGES and makes the
									// new text the current message; a text already in the list is
									// stored as the message only by onPause.
									mPersistentVals
											.saveList(
													mFragmentActivity,
													arrayAdapter,
													PersistentSettings.KEY_SAVED_MESSAGES);
									PersistentSettings.customMessage(newMessage);
								}
							}
						}
					}
				});

		// Restores the toggles before their listeners are attached further down, so restoring
		// neither opens the silence prompts nor writes the state back.
		AutoRespondStates currentState = PersistentSettings
				.getAutoRespondState();
		if (currentState == AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT) {
			mTurnOnTextResponseToggleButton.setChecked(true);
			mTurnOnCallResponseToggleButton.setChecked(true);
		} else if (currentState == AutoRespondStates.AUTO_RESPOND_TO_CALL) {
			mTurnOnTextResponseToggleButton.setChecked(false);
			mTurnOnCallResponseToggleButton.setChecked(true);
		} else if (currentState == AutoRespondStates.AUTO_RESPOND_TO_TEXT) {
			mTurnOnTextResponseToggleButton.setChecked(true);
			mTurnOnCallResponseToggleButton.setChecked(false);
		} else {
			mTurnOnTextResponseToggleButton.setChecked(false);
			mTurnOnCallResponseToggleButton.setChecked(false);
		}

		// The checkbox's checked-change listener is attached later, so restoring it here stores
		// nothing and leaves the label to the updateDisplay call below.
		mPickTimeCheckBox.setChecked(PersistentSettings.useTimer());

		// Stop the send message service
		Intent sendResponseIntent = new Intent(mFragmentActivity,
				SendMessageService.class);
		mFragmentActivity.stopService(sendResponseIntent);
		// Determine if started by widget
		Intent intent = mFragmentActivity.getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.d("SMSAnsweringMachine", "OnCreate:Invalid Widget ID = "
					+ String.valueOf(mAppWidgetId));
		}
		// *****Set all of the listeners*********
		mTurnOnTextResponseToggleButton
				.setOnCheckedChangeListener(checkTextChangedListener);
		mTurnOnCallResponseToggleButton
				.setOnCheckedChangeListener(checkCallChangedListener);

		// CompoundButton toggles and fires its checked-change listener before this click handler
		// runs. So checking first stores timer on and state CALL_TEXT, then opens the picker.
		// Unchecking clears both toggles, whose listeners step the state through CALL to OFF, and
		// then OFF is stored explicitly.
		mPickTimeCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CompoundButton buttonView = (CompoundButton) v;
				if (buttonView.isChecked()) {

					DialogFragment newFragment = new TimePickerFragment();
					newFragment.show(getActivity().getSupportFragmentManager(),
							"timePicker");
				} else {
					mTurnOnTextResponseToggleButton.setChecked(false);
					mTurnOnCallResponseToggleButton.setChecked(false);
					PersistentSettings
							.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_OFF);
				}
			}
		});

		// Also fires on programmatic setChecked, such as from calcNewResponseState or
		// refreshForAlarm, keeping the stored timer flag and label in step with the box.
		mPickTimeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PersistentSettings.useTimer(isChecked);
				if (isChecked) {
					PersistentSettings
							.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT);
				}
				updateDisplay(PersistentSettings.getTimerHour(),
						PersistentSettings.getTimerMinute());

			}
		});

		// set the time fields to current settings
		updateDisplay(PersistentSettings.getTimerHour(),
				PersistentSettings.getTimerMinute());

		Button okButton = (Button) v.findViewById(R.id.done);
		okButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Finishing the activity runs onPause, which stores the final state and updates
				// the widget.
				getActivity().finish();
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Builds a default ad request and loads it into the view with id adLayout inside the given
	 * layout.
	 */
	public void loadAdView(View parentView) {
		// Look up the AdView as a resource and load a request.
		AdRequest adRequest = new AdRequest.Builder().build();
		AdView mAdView = (AdView) parentView.findViewById(R.id.adLayout);
		mAdView.loadAd(adRequest);
	}

	/**
	 * Maps the two toggle states to one value: both on gives CALL_TEXT, only calls gives CALL,
	 * only texts gives TEXT. With both off it also switches the timer off and unchecks the
	 * shut-off box, so a shut-off never stays armed with nothing to shut off.
	 */
	public AutoRespondStates calcNewResponseState(boolean respondToText,
			boolean respondToCall) {
		AutoRespondStates states;

		if (respondToText && respondToCall) {
			states = AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT;
		} else if (respondToCall) {
			states = AutoRespondStates.AUTO_RESPOND_TO_CALL;
		} else if (respondToText) {
			states = AutoRespondStates.AUTO_RESPOND_TO_TEXT;
		} else {
			PersistentSettings.useTimer(false);
			mPickTimeCheckBox.setChecked(false);
			states = AutoRespondStates.AUTO_RESPOND_OFF;
		}
		return states;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Repeats the widget-id lookup from onCreateView, since the activity may have been resumed
		// with a different intent; the result is only logged.
		Log.d("SMSAnsweringMachine", "OnResume:Start");
		super.onResume();
		if (mPersistentVals == null) {
			mPersistentVals = PersistentSettings
					.getInstance(mFragmentActivity);
		}
		RateAppUI.showAlert(getActivity());
		// onPause detached them; the views stay when the screen comes back without a new view.
		mTurnOnTextResponseToggleButton
				.setOnCheckedChangeListener(checkTextChangedListener);
		mTurnOnCallResponseToggleButton
				.setOnCheckedChangeListener(checkCallChangedListener);

		Intent intent = mFragmentActivity.getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.d(TAG, "OnCreate:Invalid Widget ID = "
					+ String.valueOf(mAppWidgetId));
			Log.d(TAG, "OnCreate: Widget ID = " + String.valueOf(mAppWidgetId));
			Map<String, String> eventParam = new HashMap<String, String>();
			String widgetMessage = String.format("OnResume:WidgetID = %d",
					mAppWidgetId);
			eventParam.put(TAG, widgetMessage);
		}
		Log.d(TAG, "OnResume:End");
		Log.d("SMSAnsweringMachine", "OnResume:End");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("SMSAnsweringMachine", "OnPause:Start");

		// Get the auto-response message and save it off
		Editable newMessage = mCustomMessageEdit.getText();
		PersistentSettings.customMessage(newMessage.toString());
		// get the auto-respond states
		boolean textState = mTurnOnTextResponseToggleButton.isChecked();
		boolean callState = mTurnOnCallResponseToggleButton.isChecked();
		// This call can uncheck the shut-off box when both toggles are off, so the timer flag is
		// read from the box only afterwards.
		PersistentSettings.setAutoRespondState(calcNewResponseState(textState,
				callState));
		PersistentSettings.useTimer(mPickTimeCheckBox.isChecked());

		// Rebuilds the widget layout and pushes it to every widget of SMSWidgetProvider by
		// component name, choosing the image from the state just stored.
		RemoteViews views = new RemoteViews(mFragmentActivity.getPackageName(),
				R.layout.sms_widget);

		// And change the display of the widget
		if (PersistentSettings.getAutoRespondState().equals(
				AutoRespondStates.AUTO_RESPOND_OFF)) {
			views.setImageViewResource(R.id.onOffButton,
					R.drawable.widget_off_button);
		} else {
			views.setImageViewResource(R.id.onOffButton,
					R.drawable.widget_on_button);
		}
		ComponentName cn = new ComponentName(mFragmentActivity,
				SMSWidgetProvider.class);
		AppWidgetManager.getInstance(mFragmentActivity).updateAppWidget(cn,
				views);

		if (!PersistentSettings.getAutoRespondState().equals(
				AutoRespondStates.AUTO_RESPOND_OFF)) {
			SendMessageService.setNewMessageIndicator(mFragmentActivity, 0);
		}
		Log.d("SMSAnsweringMachine", "OnPause:End");
		// If we are off, and there is a notification up then get ride of it
		if (PersistentSettings.getAutoRespondState().equals(
				AutoRespondStates.AUTO_RESPOND_OFF)) {
			NotificationManager nm = (NotificationManager) mFragmentActivity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		}

		// prevent events
		mTurnOnTextResponseToggleButton.setOnCheckedChangeListener(null);
		mTurnOnCallResponseToggleButton.setOnCheckedChangeListener(null);
	}

	@Override
	public void onStop() {
		Log.d("SMSAnsweringMachine", "OnStop:Start");
		super.onStop();
		Log.d("SMSAnsweringMachine", "OnStop:End");
	}

	@Override
	public void onDestroy() {
		Log.d("SMSAnsweringMachine", "OnDestroy:Start");
		super.onDestroy();
		Log.d("SMSAnsweringMachine", "OnDestroy:End");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		mFragmentActivity.getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share opens the contact picker; the chosen contact comes back through onActivityResult
		// to sendShareEmail.
		if (item.getItemId() == R.id.menu_share) {
			Map<String, String> event = new HashMap<String, String>();
			event.put(TAG, "Menu Share");
			Intent intent = new Intent(Intent.ACTION_PICK,
					Contacts.People.CONTENT_URI);
			startActivityForResult(intent, ACTIVITY_RESPONSE_PICK_CONTACT);
		} else if (item.getItemId() == R.id.menu_about) {
			Map<String, String> event = new HashMap<String, String>();
			event.put(TAG, "Menu About");
			DlgAbout dlg = new DlgAbout(mFragmentActivity);
			dlg.show();
		} else if (item.getItemId() == R.id.menu_settings) {
			// The Settings tab is the second tab of MainActivity.
			mFragmentActivity.getActionBar().setSelectedNavigationItem(1);
		}

		// Returns true for every item, so any selection counts as handled here.
		return true;
	}

	/**
	 * Builds a 12-hour picker preset to the current time, wired to mTimeSetListener; any other id
	 * returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TIME_DIALOG_ID:
			// Get the current time:
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			dialog = new TimePickerDialog(mFragmentActivity, mTimeSetListener,
					hour, minute, false);
			break;
		default:
			break;
		}
		return dialog;
	}

	protected void sendShareEmail(Intent data) {
		// Takes the URI of the contact the user picked. managedQuery ties the cursor to the
		// activity's lifecycle, and if it has no row nothing is sent.
		Uri contactData = data.getData();
		String[] projection = new String[] {
				android.provider.Contacts.People.NAME,
				android.provider.Contacts.People.PRIMARY_EMAIL_ID,
				android.provider.Contacts.People._ID };
		Cursor c = mFragmentActivity.managedQuery(contactData, projection,
				null, null, null);
		if (c.moveToFirst()) {
			c.getString(c
					.getColumnIndexOrThrow(android.provider.Contacts.People.NAME));

			long foundID = c
					.getLong(c
							.getColumnIndexOrThrow(android.provider.Contacts.People._ID));

			Uri mContacts = android.provider.Contacts.ContactMethods.CONTENT_URI;
			String[] projection2 = new String[] {
					android.provider.Contacts.ContactMethods.PERSON_ID,
					android.provider.Contacts.ContactMethods.KIND,
					android.provider.Contacts.ContactMethods.DATA, };
			// Selects the contact's methods by the numeric id read above, ordered by person id.
			String where2 = foundID
					+ "="
					+ android.provider.Contacts.ContactMethods.PERSON_ID;
			Cursor c2 = mFragmentActivity.managedQuery(mContacts, projection2,
					where2, null,
					android.provider.Contacts.ContactMethods.PERSON_ID + " ASC");

			String emailAddress = "None@gmail.com";
			int kind = 0;
			mFragmentActivity.startManagingCursor(c2);
			// Only the first method row is examined; if its kind is not email, the default
			// recipient set above is kept.
			if (c2.moveToFirst()) {
				c2.getLong(c2
						.getColumnIndex(android.provider.Contacts.ContactMethods.PERSON_ID));
				kind = c2.getInt(c2
						.getColumnIndex(android.provider.Contacts.ContactMethods.KIND));
				if (kind == android.provider.Contacts.KIND_EMAIL) {
					emailAddress = c2
							.getString(c2
									.getColumnIndex(android.provider.Contacts.ContactMethods.DATA));
				}
			}
			// Sends through a chooser as an rfc822 message, so only mail apps are offered.
			Intent msg = new Intent(Intent.ACTION_SEND);
			String[] recipients = new String[1];
			recipients[0] = emailAddress;
			msg.putExtra(Intent.EXTRA_EMAIL, recipients);
			msg.putExtra(Intent.EXTRA_TEXT,
					"Check this out for your Android.  http://market.android.com/search?q=pname:com.client.SMSAnsweringMachine");
			msg.putExtra(Intent.EXTRA_SUBJECT, "Android App");
			msg.setType("message/rfc822");
			startActivity(Intent.createChooser(msg, "Send to Contact"));
			Map<String, String> sendToFriendEvent = new HashMap<String, String>();
			sendToFriendEvent.put(TAG, "Send To Friend");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// data is used only on RESULT_OK, since a cancelled pick may return no intent.
		switch (requestCode) {
		case (ACTIVITY_RESPONSE_PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				sendShareEmail(data);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Public and static, so that the fragment manager can create it again after a rotation. It
	 * reaches the Auto reply tab that shows now, which opened it, through the activity's content.
	 */
	public static class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {

		public TimePickerFragment() {
		}

		/**
		 * Presets the picker to the current time and follows the user's 12/24-hour setting.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		/**
		 * Writes the picked time into the found fragment's fields and repeats the steps of
		 * mTimeSetListener on them.
		 */
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			MainFragment main = (MainFragment) getFragmentManager().findFragmentById(android.R.id.content);
			main.mHour = hourOfDay;
			main.mMinute = minute;
			PersistentSettings.setTimerHourMinute(main.mHour, main.mMinute);

			main.updateDisplay(main.mHour, main.mMinute);
			// The views are reached through the static fields, so they are those of the most
			// recent onCreateView.
			mPickTimeCheckBox.setChecked(PersistentSettings.useTimer());
			mTurnOnTextResponseToggleButton
					.setChecked(!PersistentSettings.getAutoRespondState()
							.equals(AutoRespondStates.AUTO_RESPOND_OFF));
			mTurnOnCallResponseToggleButton
					.setChecked(!PersistentSettings.getAutoRespondState()
							.equals(AutoRespondStates.AUTO_RESPOND_OFF));
			if (PersistentSettings.useTimer()) {

				Calendar c = Calendar.getInstance();
				// If the chosen time is the current minute, neither test is true and the date
				// stays today.
				if ((c.getTime().getHours() > main.mHour)
						|| ((c.getTime().getHours() == main.mHour) && (c.getTime()
								.getMinutes() > main.mMinute))) {
					c.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Construct the date for the alarm's activiation.
				Date date = c.getTime();
				date.setHours(main.mHour);
				date.setMinutes(main.mMinute);

				Intent intent = new Intent(main.mFragmentActivity,
						AlarmReceiver.class);
				intent.putExtra("alarm_message", "Something");

				// Uses request code 0 like mTimeSetListener, so both paths share one PendingIntent
				// and each new time replaces the earlier alarm.
				PendingIntent mAlarmSender = PendingIntent.getBroadcast(
						main.mFragmentActivity, 0, intent, 0);

				// Get the alarm manager service and schedule the alarm
				AlarmManager am = (AlarmManager) main.mFragmentActivity
						.getSystemService(Activity.ALARM_SERVICE);
				am.set(AlarmManager.RTC, date.getTime(),
						mAlarmSender);
			}
		}
	}
}
