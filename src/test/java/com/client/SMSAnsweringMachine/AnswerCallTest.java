/*
 * Checks that a ringing call is answered by text only while auto-respond covers calls. The
 * phone-state broadcast goes through the app's receivers, any service the receiver started is then
 * run, and the sent SMS is read back.
 */
package com.client.SMSAnsweringMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.client.SMSAnsweringMachine.PersistentSettings.AutoRespondStates;

import org.junit.Test;

import java.util.Arrays;

/** Job 8: a ringing call is answered with a text. */
public class AnswerCallTest extends AppTest {

	/**
	 * The broadcast carries the ringing state and the number, which is what IncomingCallReceiver
	 * looks for.
	 */
	private String[] ring(String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		runStartedService();
		return sent();
	}

	@Test
	public void aRingingCallIsTextedWhileCallsAreCovered() {
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_TO_CALL);
		// With no message saved and the prefix on by default, the reply is the prefixed default
		// message, sent to the ringing number.
		assertEquals(Arrays.asList("5551234567", "Auto Reply: " + PersistentSettings.DEFAULT_MESSAGE), Arrays.asList(ring("5551234567")));

		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_TO_TEXT);
		// Texts only, or off, starts no service, so nothing is sent.
		assertNull(ring("5559876543"));
		PersistentSettings.setAutoRespondState(AutoRespondStates.AUTO_RESPOND_OFF);
		assertNull(ring("5559876543"));
	}
}
