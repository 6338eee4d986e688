/*
 * Keeps every app setting in one private SharedPreferences file behind a lazily created singleton.
 * The static accessors go through mInstance, so getInstance must run in the process before any of
 * them. Instance methods handle typed values, the silence flags and the saved message list stored
 * as a JSON array. The timer fields and shutDownIfTimeExpired together decide when auto-respond
 * ends.
 */
package com.client.SMSAnsweringMachine;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The app's one SharedPreferences store. getInstance creates the one instance, and the static
 * members read and write through it.
 */
public class PersistentSettings {

	/**
	 * Calls are covered by TO_CALL and TO_CALL_TEXT, and texts by TO_TEXT and TO_CALL_TEXT.
	 */
	public enum AutoRespondStates {
		AUTO_RESPOND_OFF, AUTO_RESPOND_TO_CALL, AUTO_RESPOND_TO_TEXT, AUTO_RESPOND_TO_CALL_TEXT
	}

	/**
	 * The state is stored as the enum constant's name.
	 */
	public static final String AUTO_RESPOND_STATE = "auto_respond_state";
	public static final String KEY_SAVED_MESSAGES = "saved_messages";
	static final String KEY_CUSTOM_MESSAGE = "custom_message";
	static final String KEY_USE_TIMER = "use_timer";
	static final String KEY_TIMER_HOUR = "timer_hour";
	static final String KEY_TIMER_MINUTE = "timer_minute";
	static final String KEY_TIMER_SET_TIME = "timer_set_time";
	static final String DEFAULT_MESSAGE = "I can't answer right now. I will get back to you soon.";

	/**
	 * It is null until getInstance runs, and every static accessor dereferences it.
	 */
	private static PersistentSettings mInstance = null;
	private SharedPreferences mPrefs;

	/**
	 * A new install answers as the Settings tab shows it: with the prefix and the first entry of
	 * each spinner.
	 */
	private PersistentSettings(Context context) {
		// The defaults are written only for keys that are missing, so the user's choices survive
		// each new process.
		mPrefs = context.getSharedPreferences("SMSAnsweringMachine", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		if (!mPrefs.contains(Constants.KEY_SHOW_AUTO_REPLY_TEXT))
			editor.putBoolean(Constants.KEY_SHOW_AUTO_REPLY_TEXT, true);
		if (!mPrefs.contains(Constants.KEY_REPLY_SEND_DELAY_TIME))
			editor.putString(Constants.KEY_REPLY_SEND_DELAY_TIME, context.getResources().getStringArray(R.array.auto_respond_send_delay_list_values)[0]);
		if (!mPrefs.contains(Constants.KEY_REPLY_NO_REPLY_TIME))
			editor.putString(Constants.KEY_REPLY_NO_REPLY_TIME, context.getResources().getStringArray(R.array.auto_respond_delay_list_values)[0]);
		editor.commit();
	}

	public static synchronized PersistentSettings getInstance(Context context) {
		if (mInstance == null) {
			// The application context is kept, so the singleton holds no activity.
			mInstance = new PersistentSettings(context.getApplicationContext());
		}
		return mInstance;
	}

	public SharedPreferences getSharedPrefs() {
		return mPrefs;
	}

	public boolean getBooleanValue(String key) {
		// A missing boolean key reads false.
		return getBooleanValue(key, false);
	}

	public boolean getBooleanValue(String key, boolean defaultValue) {
		return mPrefs.getBoolean(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return getBooleanValue(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public int getIntValue(String key) {
		return mPrefs.getInt(key, 0);
	}

	public void setIntValue(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	/**
	 * An unset value reads "-1".
	 */
	public String getStringValue(String key) {
		// A caller sees "-1" both for an unset key and for a stored "-1".
		return mPrefs.getString(key, "-1");
	}

	public void setStringValue(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public boolean getSilenceText() {
		return getBooleanValue(Constants.KEY_SILENCE_TEXT);
	}

	public void setSilenceText(boolean silence) {
		putBoolean(Constants.KEY_SILENCE_TEXT, silence);
	}

	public boolean getSilencePhone() {
		return getBooleanValue(Constants.KEY_SILENCE_PHONE);
	}

	public void setSilencePhone(boolean silence) {
		putBoolean(Constants.KEY_SILENCE_PHONE, silence);
	}

	/**
	 * The saved messages; the default message while nothing is saved.
	 */
	public ArrayList<String> getAutoResponseList(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// With nothing saved, the fallback is a one-element JSON array holding
			// DEFAULT_MESSAGE, so the list is just that message. A stored value that is not a JSON
			// array of strings also yields only the default.
			JSONArray saved = new JSONArray(mPrefs.getString(KEY_SAVED_MESSAGES, new JSONArray().put(DEFAULT_MESSAGE).toString()));
			for (int index = 0; index < saved.length(); index++) {
				list.add(saved.getString(index));
			}
		} catch (JSONException e) {
			list.add(DEFAULT_MESSAGE);
		}
		return list;
	}

	public void saveList(Context context, ArrayAdapter<String> adapter, String key) {
		JSONArray list = new JSONArray();
		// The items are written in adapter order and replace whatever was stored under the key.
		for (int index = 0; index < adapter.getCount(); index++) {
			list.put(adapter.getItem(index));
		}
		setStringValue(key, list.toString());
	}

	/**
	 * Unset is off.
	 */
	public static AutoRespondStates getAutoRespondState() {
		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
		return AutoRespondStates.valueOf(mInstance.mPrefs.getString(AUTO_RESPOND_STATE, AutoRespondStates.AUTO_RESPOND_OFF.toString()));
	}

	public static void setAutoRespondState(AutoRespondStates state) {
		mInstance.setStringValue(AUTO_RESPOND_STATE, state.toString());
	}

	public static String getCustomMessage() {
		return mInstance.mPrefs.getString(KEY_CUSTOM_MESSAGE, DEFAULT_MESSAGE);
	}

	public static void customMessage(String message) {
		mInstance.setStringValue(KEY_CUSTOM_MESSAGE, message);
	}

	public static boolean useTimer() {
		return mInstance.getBooleanValue(KEY_USE_TIMER);
	}

	public static void useTimer(boolean use) {
		mInstance.putBoolean(KEY_USE_TIMER, use);
	}

	/**
	 * Also stores when the time was chosen, which shutDownIfTimeExpired counts from.
	 */
	public static void setTimerHourMinute(int hour, int minute) {
		// A single commit changes the hour, the minute and the set time together.
		mInstance.mPrefs.edit().putInt(KEY_TIMER_HOUR, hour).putInt(KEY_TIMER_MINUTE, minute)
				.putLong(KEY_TIMER_SET_TIME, System.currentTimeMillis()).commit();
	}

	public static int getTimerHour() {
		return mInstance.getIntValue(KEY_TIMER_HOUR);
	}

	public static int getTimerMinute() {
		return mInstance.getIntValue(KEY_TIMER_MINUTE);
	}

	/**
	 * The chosen time is the next such time after it was set: the next day when it had already
	 * passed that day, as MainFragment schedules the alarm. Once it has passed, auto-respond and
	 * the timer turn off.
	 */
	public static void shutDownIfTimeExpired() {
		// Nothing happens unless the timer is on.
		if (useTimer()) {
			Calendar c = Calendar.getInstance();
			// With no set time stored, the count starts from now.
			c.setTimeInMillis(mInstance.mPrefs.getLong(KEY_TIMER_SET_TIME, System.currentTimeMillis()));
			// For example, a time set at 22:10 for 07:00 has 22 > 7, so the target is 07:00 the
			// next day. Set at 06:50 for 07:00, it stays the same day. Set at 07:00 for 07:00,
			// neither test holds, so the target is the set moment itself and it expires at the
			// next check.
			if ((c.get(Calendar.HOUR_OF_DAY) > getTimerHour())
					|| ((c.get(Calendar.HOUR_OF_DAY) == getTimerHour()) && (c.get(Calendar.MINUTE) > getTimerMinute()))) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			// Only hour and minute are replaced, so the target keeps the seconds and milliseconds
			// of the moment it was set.
			c.set(Calendar.HOUR_OF_DAY, getTimerHour());
			c.set(Calendar.MINUTE, getTimerMinute());
			// Reaching the target exactly also counts as expired.
			if (System.currentTimeMillis() >= c.getTimeInMillis()) {
				setAutoRespondState(AutoRespondStates.AUTO_RESPOND_OFF);
				useTimer(false);
			}
		}
	}
}
