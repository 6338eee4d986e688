package com.client.SMSAnsweringMachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.client.SMSAnsweringMachine.UserInterface.MainFragment;

/**
 * The auto shut-off alarm that MainFragment sets: turns auto-respond and the timer off, and shows
 * it on the Auto reply tab when that tab exists.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PersistentSettings.getInstance(context);
		PersistentSettings.setAutoRespondState(PersistentSettings.AutoRespondStates.AUTO_RESPOND_OFF);
		PersistentSettings.useTimer(false);
		try {
			MainFragment.refreshForAlarm(context, context.getString(R.string.autoshutoff) + " " + context.getString(R.string.autoshutoffNotSet));
		} catch (NullPointerException e) {
			// The Auto reply tab has not been created in this process.
		}
	}
}
