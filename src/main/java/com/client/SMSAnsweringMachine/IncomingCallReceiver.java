/*
 * Texts the caller back when a call rings while auto-respond covers calls. It first makes sure the
 * settings singleton exists and lets an expired shut-off time switch auto-respond off. Then it
 * passes the number to SendMessageService through a static field and starts the service.
 */
package com.client.SMSAnsweringMachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Handles an incoming call. When auto-respond covers calls, it hands the caller's number to
 * SendMessageService and starts that service, which texts the caller.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("IncomingCallReceiver", "OnReceive:Start");
		try {
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// Only the ringing state with a caller number counts; other call states, and ringing
			// with no number, do nothing.
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)) && number != null) {
				PersistentSettings.getInstance(context);
				// The expiry check runs before the state is read, so a call after the shut-off
				// time finds auto-respond already off.
				PersistentSettings.shutDownIfTimeExpired();
				PersistentSettings.AutoRespondStates state = PersistentSettings.getAutoRespondState();
				if (state == PersistentSettings.AutoRespondStates.AUTO_RESPOND_TO_CALL
						|| state == PersistentSettings.AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT) {
					// The field must be set before startService, because the service gets the
					// number from it and not from the intent.
					SendMessageService.mPhoneNumber = number;
					context.startService(new Intent(context, SendMessageService.class));
				}
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, so a bad broadcast never crashes the receiver.
			Crashlytics.logException(e);
		}
	}
}
