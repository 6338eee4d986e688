/*
 * Drives the Auto reply tab through a started MainActivity and checks what it writes to
 * PersistentSettings. That covers the message field and its saved list, the two toggles that pick
 * one of the four auto-respond states, the silence questions, and the shut-off checkbox with its
 * time picker, alarm and label. Several tests set turn_off_silence_prompts first, so no silence
 * question comes up between a toggle and the next assertion. The shut-off tests also fire the
 * scheduled alarm, or call shutDownIfTimeExpired directly, to see the settings switch off.
 */
package com.client.SMSAnsweringMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.client.SMSAnsweringMachine.PersistentSettings.AutoRespondStates;
import com.client.SMSAnsweringMachine.UserInterface.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

/** Jobs 2 to 5: the reply message, the toggles, auto shut-off and Done. */
public class AutoReplyTabTest extends AppTest {

	@Test
	public void newMessagesAreSavedAndTheEditedOneIsStored() {
		ActivityController<MainActivity> controller = start();
		AutoCompleteTextView message = controller.get().findViewById(R.id.CustomMessage);
		// On a new install the field and the first suggestion both show the default message.
		assertEquals(PersistentSettings.DEFAULT_MESSAGE, message.getText().toString());
		assertEquals(PersistentSettings.DEFAULT_MESSAGE, message.getAdapter().getItem(0));

		// The same text committed twice by losing focus is saved once, so the list ends with two
		// entries, not three.
		for (int twice = 0; twice < 2; twice++) {
			message.requestFocus();
			message.setText("In a meeting");
			message.clearFocus();
		}
		assertEquals(Arrays.asList(PersistentSettings.DEFAULT_MESSAGE, "In a meeting"), settings.getAutoResponseList(app));
		assertEquals("In a meeting", PersistentSettings.getCustomMessage());

		// This text is typed without losing focus. It is stored when the activity is torn down,
		// and the next start shows it.
		message.setText("Driving");
		controller.pause().stop().destroy();
		assertEquals("Driving", PersistentSettings.getCustomMessage());
		assertEquals("Driving", ((AutoCompleteTextView) start().get().findViewById(R.id.CustomMessage)).getText().toString());
	}

	@Test
	public void theTogglesMapToTheFourStatesAndAreShownOnTheNextStart() {
		// Back from another screen: the same views, listening again.
		MainActivity activity = start().pause().resume().get();
		ToggleButton texts = activity.findViewById(R.id.textMessagesToggleButton);
		ToggleButton calls = activity.findViewById(R.id.phoneCallToggleButton);
		// The prompt switch is set after start but before any toggle, so none of these changes
		// asks about silencing.
		settings.putBoolean("turn_off_silence_prompts", true);

		// Calls alone, then both, then texts alone: each toggle change rewrites the stored state
		// at once.
		calls.setChecked(true);
		assertEquals(AutoRespondStates.AUTO_RESPOND_TO_CALL, PersistentSettings.getAutoRespondState());
		texts.setChecked(true);
		assertEquals(AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT, PersistentSettings.getAutoRespondState());
		calls.setChecked(false);
		assertEquals(AutoRespondStates.AUTO_RESPOND_TO_TEXT, PersistentSettings.getAutoRespondState());
		// No dialog is left showing, since the prompt switch held the silence question back.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A fresh start reads the stored texts-only state back into the toggles, and unchecking
		// the last toggle that is on gives OFF.
		activity = start().get();
		assertTrue(((ToggleButton) activity.findViewById(R.id.textMessagesToggleButton)).isChecked());
		assertFalse(((ToggleButton) activity.findViewById(R.id.phoneCallToggleButton)).isChecked());
		((ToggleButton) activity.findViewById(R.id.textMessagesToggleButton)).setChecked(false);
		assertEquals(AutoRespondStates.AUTO_RESPOND_OFF, PersistentSettings.getAutoRespondState());
	}

	@Test
	public void switchingOnAsksWhetherToSilence() {
		MainActivity activity = start().get();
		((ToggleButton) activity.findViewById(R.id.textMessagesToggleButton)).setChecked(true);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.silence_notification_for_new_text), shadowOf(question).getMessage());
		// Yes stores silencing for texts and confirms it with a toast.
		click(question, AlertDialog.BUTTON_POSITIVE);
		assertTrue(settings.getSilenceText());
		assertEquals(app.getString(R.string.new_texts_silenced), ShadowToast.getTextOfLatestToast());

		// The flag is set beforehand, so answering No is seen to clear it rather than leave an
		// unset false.
		settings.setSilencePhone(true);
		((ToggleButton) activity.findViewById(R.id.phoneCallToggleButton)).setChecked(true);
		question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.silence_notification_for_calls), shadowOf(question).getMessage());
		click(question, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(settings.getSilencePhone());
	}

	@Test
	public void autoShutOffTurnsBothOnUntilTheAlarm() {
		// The framework's clock starts in 1970 in the host; the label reads it.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		settings.putBoolean("turn_off_silence_prompts", true);
		MainActivity activity = start().get();
		CheckBox shutOff = activity.findViewById(R.id.autoShutoffCheckbox);
		// Ticking the box opens the time picker.
		shutOff.performClick();
		idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// A minute ago: already passed today, so the shut-off is tomorrow.
		Calendar expected = Calendar.getInstance();
		// At 14:30 the picker gets 14:29, which has passed today, so the expected shut-off becomes
		// 14:29 tomorrow.
		expected.add(Calendar.MINUTE, -1);
		picker.updateTime(expected.get(Calendar.HOUR_OF_DAY), expected.get(Calendar.MINUTE));
		click(picker, Dialog.BUTTON_POSITIVE);
		expected.add(Calendar.DAY_OF_MONTH, 1);

		assertEquals(expected.get(Calendar.HOUR_OF_DAY), PersistentSettings.getTimerHour());
		assertTrue(PersistentSettings.useTimer());
		// Choosing a time turns both calls and texts on although no toggle was touched, and the
		// toggles show it.
		assertEquals(AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT, PersistentSettings.getAutoRespondState());
		assertTrue(((ToggleButton) activity.findViewById(R.id.textMessagesToggleButton)).isChecked());
		// Tomorrow's date, as DateUtils gives a time more than a day away.
		assertTrue(shutOff.getText().toString().startsWith("Auto shut-off: on "));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The expected calendar keeps the current seconds, so the trigger time is compared within
		// 60000 ms.
		assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs(), 60000);

		// Firing the alarm switches auto-respond and the timer off, and the open tab follows: box
		// unticked, toggles off, label back to "not set".
		alarms.fireAlarm(alarm);
		idle();
		assertEquals(AutoRespondStates.AUTO_RESPOND_OFF, PersistentSettings.getAutoRespondState());
		assertFalse(PersistentSettings.useTimer());
		assertFalse(shutOff.isChecked());
		assertFalse(((ToggleButton) activity.findViewById(R.id.phoneCallToggleButton)).isChecked());
		assertEquals("Auto shut-off: not set", shutOff.getText().toString());
	}

	@Test
	public void theTimePickerOutlivesARotation() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		settings.putBoolean("turn_off_silence_prompts", true);
		ActivityController<MainActivity> controller = start();
		((ToggleButton) controller.get().findViewById(R.id.textMessagesToggleButton)).setChecked(true);
		// The picker is opened with the texts toggle already on.
		controller.get().findViewById(R.id.autoShutoffCheckbox).performClick();
		idle();
		// Recreating rebuilds the activity while the picker is open. The dialog found afterwards
		// must still reach the settings when confirmed.
		MainActivity activity = controller.recreate().get();
		idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar later = Calendar.getInstance();
		// Two hours later can wrap past midnight: at 23:30 it is 01:30 tomorrow. That time has
		// passed today, so the alarm is set for tomorrow as well and still matches.
		later.add(Calendar.HOUR_OF_DAY, 2);
		picker.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
		click(picker, Dialog.BUTTON_POSITIVE);

		assertEquals(later.get(Calendar.HOUR_OF_DAY), PersistentSettings.getTimerHour());
		long alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getTriggerAtMs();
		assertEquals(later.getTimeInMillis(), alarm, 60000);
		// The label uses the relative-span wording DateUtils gives for the alarm time.
		assertEquals("Auto shut-off: " + DateUtils.getRelativeTimeSpanString(app, alarm, true),
				((CheckBox) activity.findViewById(R.id.autoShutoffCheckbox)).getText().toString());
	}

	@Test
	public void untickingTheBoxTurnsAutoReplyOff() {
		settings.putBoolean("turn_off_silence_prompts", true);
		MainActivity activity = start().get();
		CheckBox shutOff = activity.findViewById(R.id.autoShutoffCheckbox);
		shutOff.performClick();
		idle();
		// Dismissing the picker without choosing still leaves the timer flag set by the tick.
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(PersistentSettings.useTimer());
		// Unticking turns auto-respond off along with the timer, and the texts toggle follows.
		shutOff.performClick();
		assertEquals(AutoRespondStates.AUTO_RESPOND_OFF, PersistentSettings.getAutoRespondState());
		assertFalse(PersistentSettings.useTimer());
		assertFalse(((ToggleButton) activity.findViewById(R.id.textMessagesToggleButton)).isChecked());
	}

	@Test
	public void theShutOffTimeExpiresOnlyOnceItHasPassed() {
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT);
		PersistentSettings.useTimer(true);
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.MINUTE, -1);
		// Chosen now for a minute ago: that is tomorrow, so not yet.
		PersistentSettings.setTimerHourMinute(earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE));
		// Set at 10:30 for 10:29: the set time's hour and minute are later, so the target moves to
		// 10:29 tomorrow.
		PersistentSettings.shutDownIfTimeExpired();
		assertEquals(AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT, PersistentSettings.getAutoRespondState());

		// Chosen an hour ago for a minute ago: passed.
		settings.getSharedPrefs().edit().putLong(PersistentSettings.KEY_TIMER_SET_TIME, System.currentTimeMillis() - 3600000).commit();
		// Now the set time is 09:30 for a chosen 10:29. No day is added, the target is 10:29
		// today, and that is before now, so both settings turn off.
		PersistentSettings.shutDownIfTimeExpired();
		assertEquals(AutoRespondStates.AUTO_RESPOND_OFF, PersistentSettings.getAutoRespondState());
		assertFalse(PersistentSettings.useTimer());
	}

	@Test
	public void doneFinishes() {
		MainActivity activity = start().get();
		// The Done button finishes the activity.
		activity.findViewById(R.id.done).performClick();
		assertTrue(activity.isFinishing());
	}
}
