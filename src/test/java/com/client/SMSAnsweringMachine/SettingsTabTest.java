/*
 * Opens the Settings tab of the main screen and works each control, checking both the stored
 * setting and its effect on the phone's ringer, vibrate settings, notification volume and
 * notifications. The RingerVibrate shadow keeps the ringer vibrate setting per type so it can be
 * read back after the app changes it. Vibrate-in-silent and ringer vibrate are both set on before
 * start, so the test can see the app turn them off and then restore them.
 */
package com.client.SMSAnsweringMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.client.SMSAnsweringMachine.PersistentSettings.AutoRespondStates;
import com.client.SMSAnsweringMachine.UserInterface.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.RingerVibrate;

/** Job 6: the Settings tab. */
public class SettingsTabTest extends AppTest {

	@Test
	@Config(shadows = RingerVibrate.class)
	public void eachControlIsStoredAndActsOnThePhone() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Settings.System.putInt(app.getContentResolver(), Settings.System.VIBRATE_IN_SILENT, 1);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		MainActivity activity = start().get();
		// Selecting navigation item 1 and idling adds the Settings tab's views before they are
		// looked up.
		activity.getActionBar().setSelectedNavigationItem(1);
		idle();
		CheckBox silencePhone = activity.findViewById(R.id.checkbox_silence_phone_ring);
		CheckBox prefix = activity.findViewById(R.id.checkbox_show_autoreply_text);
		CheckBox silenceText = activity.findViewById(R.id.checkbox_silence_text_ring);
		CheckBox showNotification = activity.findViewById(R.id.checkbox_show_notifications);
		Spinner sendDelay = activity.findViewById(R.id.spinner_replay_send_delay);
		Spinner noReplyTime = activity.findViewById(R.id.spinner_delay_before_reply_to_contact);
		// Defaults: the auto-reply prefix and show-notifications boxes are checked, both silence
		// boxes are clear, and both spinners sit at position 0.
		assertTrue(prefix.isChecked() && showNotification.isChecked());
		assertFalse(silencePhone.isChecked() || silenceText.isChecked());
		assertEquals(0, sendDelay.getSelectedItemPosition() + noReplyTime.getSelectedItemPosition());

		// Checking silence-phone stores true, sets the ringer to silent, sets vibrate-in-silent to
		// 0 and turns ringer vibrate off.
		silencePhone.performClick();
		assertTrue(settings.getSilencePhone());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.VIBRATE_IN_SILENT));
		assertEquals(AudioManager.VIBRATE_SETTING_OFF, audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
		// Clearing it sets the ringer to normal and puts back the ringer vibrate and
		// vibrate-in-silent values set before start.
		silencePhone.performClick();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(AudioManager.VIBRATE_SETTING_ON, audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.VIBRATE_IN_SILENT));

		silenceText.performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		silenceText.performClick();
		// After silencing, the notification volume goes to the stream's maximum, not to the level
		// it had before.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

		prefix.performClick();
		assertFalse(settings.getBooleanValue(Constants.KEY_SHOW_AUTO_REPLY_TEXT));
		// Setting the state to text replies and refreshing the indicator shows one notification.
		// Unchecking show-notifications then stores false and removes it. The default of true
		// means a missing value would read as shown.
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_TO_TEXT);
		SendMessageService.setNewMessageIndicator(app, 0);
		assertEquals(1, notifications.getActiveNotifications().length);
		showNotification.performClick();
		assertFalse(settings.getBooleanValue(Constants.SETTINGS_SHOW_NOTIFICATIONS, true));
		assertEquals(0, notifications.getActiveNotifications().length);

		// idle runs the spinner listeners. Positions 2 and 1 are stored as the strings "5" and
		// "30", and neither the silence-text flag nor the auto-reply state is changed by them.
		settings.setSilenceText(true);
		sendDelay.setSelection(2);
		noReplyTime.setSelection(1);
		idle();
		assertEquals("5", settings.getStringValue(Constants.KEY_REPLY_SEND_DELAY_TIME));
		assertEquals("30", settings.getStringValue(Constants.KEY_REPLY_NO_REPLY_TIME));
		assertTrue(settings.getSilenceText());
		assertEquals(AutoRespondStates.AUTO_RESPOND_TO_TEXT, PersistentSettings.getAutoRespondState());

		activity.findViewById(R.id.button_show_other_apps).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
