/*
 * Feeds incoming texts to the app as SMS_RECEIVED broadcasts carrying hand-built PDUs and checks
 * the replies, their delay and spacing, the no-reply window, and which senders and texts are
 * skipped. It also covers the notification volume and the send-result toasts and notifications.
 * The receivers that the sending code registers must be unregistered afterwards, and the service's
 * timer thread must stop on destroy. Each test starts from AppTest's new install.
 */
package com.client.SMSAnsweringMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.client.SMSAnsweringMachine.PersistentSettings.AutoRespondStates;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** Job 7: a text arrives through the SMS_RECEIVED broadcast and is answered. */
public class AnswerTextTest extends AppTest {

	/**
	 * The prefix setting is on by default on a new install, so replies carry it.
	 */
	private final String reply = "Auto reply: " + PersistentSettings.DEFAULT_MESSAGE;

	/** An SMS-DELIVER PDU as the radio hands it on: no SMSC, 7-bit text. */
	static byte[] pdu(String number, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(4);
		// number.length() counts digits, so it is 10 for "5551234567" even though the digits fill
		// only 5 bytes.
		pdu.write(number.length());
		pdu.write(0x81);
		// An odd-length number gets an F so the digits fill whole bytes, two to a byte.
		String digits = number.length() % 2 == 0 ? number : number + "F";
		for (int digit = 0; digit < digits.length(); digit += 2) {
			// Each byte holds a digit pair in swapped order, so "5551234567" becomes 0x55, 0x15,
			// 0x32, 0x54, 0x76.
			pdu.write(Integer.parseInt("" + digits.charAt(digit + 1) + digits.charAt(digit), 16));
		}
		pdu.writeBytes(new byte[] { 0, 0, 0x62, 0x21, 0x71, 0x21, 0, 0, 0 });
		// The body is packed with the framework's own GSM 7-bit encoder.
		pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(body));
		return pdu.toByteArray();
	}

	/** Delivers the text and, as Android does, runs the service that the app started. */
	static void receive(String number, String body) throws Exception {
		// A normal broadcast with a one-element pdus array.
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu(number, body) }));
		runStartedService();
	}

	private static String[] answer(String number, String body) throws Exception {
		receive(number, body);
		return sent();
	}

	@Test
	public void textsFromTwoNumbersAreBothAnswered() throws Exception {
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_TO_TEXT);
		// With the send delay set to "1", replies are held back rather than sent straight away.
		settings.setStringValue(Constants.KEY_REPLY_SEND_DELAY_TIME, "1");
		receive("5551234567", "Are you there?");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// After 30 seconds of main-looper time the first reply is still pending.
		assertNull(sent());
		receive("5559876543", "Lunch?");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// The first reply goes out only after the second text has arrived, and the second follows
		// 30 seconds after that, so replies leave one at a time in arrival order.
		assertEquals(Arrays.asList("5551234567", reply), Arrays.asList(sent()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(Arrays.asList("5559876543", reply), Arrays.asList(sent()));

		// The sent result goes out as an ordered broadcast with RESULT_OK, as SmsManager would
		// report it.
		app.sendOrderedBroadcast(new Intent("SMS_SENT" + app.getString(R.string.app_name)), null, null, null, Activity.RESULT_OK, null, null);
		idle();
		assertEquals(app.getString(R.string.text_auto_response), ShadowToast.getTextOfLatestToast());
		// The notification for the sent reply has id mUUID + 1, and its text is "Unknown".
		Notification sent = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SendMessageService.mUUID + 1);
		assertEquals("Unknown", sent.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void onlyTextsThatShouldBeAnsweredAre() throws Exception {
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT);
		// With the prefix off, the reply is the bare default message.
		settings.putBoolean(Constants.KEY_SHOW_AUTO_REPLY_TEXT, false);
		assertEquals(PersistentSettings.DEFAULT_MESSAGE, answer("5551234567", "Hi")[1]);
		// Within the no-reply window: none; once it has passed: again.
		assertNull(answer("5551234567", "Hi again"));
		// The last reply time to each number is stored under TIME_LAST_RESPOND_ plus the number.
		// Moving it six minutes back puts it outside the default no-reply window.
		settings.setStringValue("TIME_LAST_RESPOND_5551234567", String.valueOf(System.currentTimeMillis() - 6 * 60000));
		assertEquals("5551234567", answer("5551234567", "Hi again")[0]);

		// A text that begins with an auto-reply prefix, in any case, gets no answer.
		assertNull(answer("5550000000", "AUTO REPLY: busy"));
		// A six-digit sender gets no answer.
		assertNull(answer("123456", "Short sender"));
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_TO_CALL);
		// Calls-only and off both ignore texts.
		assertNull(answer("5550000001", "Calls only"));
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_OFF);
		assertNull(answer("5550000002", "Off"));
	}

	@Test
	public void theNotificationVolumeFollowsSilenceTexts() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_TO_TEXT);
		settings.setSilenceText(true);
		answer("5551234567", "Hi");
		// With silence on, answering leaves the notification stream at volume 0. With it off, the
		// volume is at its maximum.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		settings.setSilenceText(false);
		answer("5559876543", "Hi");
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void sendResultsReleaseTheirReceivers() throws Exception {
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_TO_TEXT);
		answer("5551234567", "Hi");
		Intent sentResult = new Intent("SMS_SENT" + app.getString(R.string.app_name));
		// Even a failure result must release the receiver that waits for it.
		app.sendOrderedBroadcast(sentResult, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		app.sendBroadcast(new Intent("SMS_DELIVERED"));
		idle();
		// No receiver is left registered for either the sent or the delivered action.
		assertTrue(shadowOf(app).getReceiversForIntent(sentResult).isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("SMS_DELIVERED")).isEmpty());
	}

	@Test
	public void theServiceStopsItsTimerWhenDestroyed() throws Exception {
		int timers = timers();
		// Two start commands and then destroy, with no broadcast involved.
		Robolectric.buildService(SendMessageService.class, new Intent().putExtra("SendSMS", true)).create().startCommand(0, 1).startCommand(0, 2).destroy();
		// The timer thread may take a moment to end, so the count is polled for up to 50 × 20 ms,
		// one second.
		for (int wait = 0; wait < 50 && timers() > timers; wait++) {
			Thread.sleep(20);
		}
		assertEquals(timers, timers());
	}

	private static int timers() {
		// java.util.Timer names its threads "Timer-" plus a number, so counting those threads
		// counts the live timers.
		return (int) Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}
}
