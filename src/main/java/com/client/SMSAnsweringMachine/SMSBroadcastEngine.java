/*
 * Handles incoming SMS broadcasts. It continues only when the stored auto-respond state is one of
 * the two text-answering states. It then sets the notification volume to maximum or zero per the
 * silence setting and decodes the PDUs into SmsMessage objects. The messages go to
 * SendMessageService through its static msg field, and only then is the service started with a
 * SendSMS extra, so the field must be set first. Exceptions in this path go to Crashlytics and are
 * not rethrown.
 */
package com.client.SMSAnsweringMachine;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class SMSBroadcastEngine extends BroadcastReceiver {
	
	PersistentSettings mPersistentVars = null;
	boolean turnedOffKeylock = false;
	String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";

	/**
	 * Returns null when there is no "pdus" entry or decoding throws, for example on a null bundle;
	 * otherwise it gives one message per PDU, in order.
	 */
	private SmsMessage[] getMessagesFromIntent(Intent intent) {

		SmsMessage retMsgs[] = null;
		
		Bundle bundle = intent.getExtras(); //-- get bundle of extras

	    try {
	           Object pdus[] = (Object[]) bundle.get("pdus"); //-- get pdu(s)

	           if (pdus != null) {
	               retMsgs = new SmsMessage[pdus.length];

	               for (int n = 0; n < pdus.length; n++) {
	                   byte[] byteData = (byte[]) pdus[n];
	                   // A long SMS can arrive as several PDUs, so the array can hold more than
	                   // one part of the same text.
	                   retMsgs[n] = SmsMessage.createFromPdu(byteData);

	               }
	           }

	    } catch (Exception e) {


	    }
	    
	    return retMsgs;
	}

	/** Called when the sms message is received. */
	@Override
    public void onReceive(Context context, Intent intent) {

		Log.d( "SMSBroadcastEngine", "OnReceive:Start");
		if( intent != null ) {
			if( intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
				try {
					if (mPersistentVars == null) {
						mPersistentVars = PersistentSettings.getInstance(context);
					}
					// Check for time expiration.
					PersistentSettings.shutDownIfTimeExpired();

					// Only AUTO_RESPOND_TO_CALL_TEXT and AUTO_RESPOND_TO_TEXT go on; any other
					// state returns before the volume or the messages are touched.
					if (!PersistentSettings.getAutoRespondState().equals(PersistentSettings.AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT) &&
							!PersistentSettings.getAutoRespondState().equals(PersistentSettings.AutoRespondStates.AUTO_RESPOND_TO_TEXT)) {
						Log.d("SMSBroadcastEngine", "OnReceive:AutoRepond Off");
						return;
					}

					if (!mPersistentVars.getSilenceText()) {
						// Turn the notification stream to full volume unless texts are silenced.
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						int max = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
						// Flag 0 sets the level without showing any volume UI or playing a sound.
						am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, max, 0);
					} else {
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
					}

					Log.d("SMSBroadcastEngine", "OnReceive");
					// Get the SMS message.
					SmsMessage[] msgs = getMessagesFromIntent(intent);
					// This is null when the intent held no PDUs or decoding failed, so the service
					// is not started.
					if (msgs == null) {
						return;
					}

					// The messages are handed over through a static field, so a later broadcast
					// overwrites them before or while the service reads them.
					SendMessageService.msg = msgs;

					Intent i = new Intent(context, SendMessageService.class);
					i.putExtra( "SendSMS", true );

					i.setFlags( Intent.FLAG_FROM_BACKGROUND );
					Log.d( "SMSBroadcastEngine", "OnReceive:startService" );
					ComponentName svcName = context.startService(i);

					// startService returns null when the service cannot be found; this is only
					// logged.
					if( svcName == null ) {
						Log.d( "SMSBroadcastEngine", "OnReceive:startService:failure" );
					} else {
						Log.d( "SMSBroadcastEngine", "OnReceive:startService:success" );
					}
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
			
			Log.d( "SMSBroadcastEngine", "OnReceive:End");
		}
	}

}
