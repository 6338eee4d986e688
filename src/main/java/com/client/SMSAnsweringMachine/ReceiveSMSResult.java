/*
 * Handles the send-result broadcast for an automatic reply. It is constructed with the number the
 * reply went to, and first looks up that number's contact display name. On RESULT_OK it shows a
 * toast and splits the custom message into SMS-sized parts. Depending on the SDK level, it then
 * either posts a notification naming the contact or writes each part into the SMS provider as a
 * sent message. It unregisters itself at the end of every onReceive, so it must be registered on a
 * context, and each instance handles one result.
 */
package com.client.SMSAnsweringMachine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReceiveSMSResult extends BroadcastReceiver {

	static final String TAG = "ReceiveSMSResult";
	static PersistentSettings settings = null;
	/**
	 * Used for the contact lookup and as the address of the recorded rows; it is empty until the
	 * constructor runs.
	 */
	private String mPhoneNumberToRespondTo = "";
	ReceiveSMSResult( String phoneNumber ) {
		mPhoneNumberToRespondTo = phoneNumber;
	}
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String contactName = "Unknown";
		// The filter URI matches the encoded number against contacts. If the query returns null or
		// no row, contactName stays "Unknown".
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mPhoneNumberToRespondTo));
		String[] projection = {
		    ContactsContract.PhoneLookup.DISPLAY_NAME
		};
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
		  if (cursor.moveToNext()) {
			  // Only the first matching contact is used, even if several share the number.
			  contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
		  }
		  cursor.close();
		} 
		
		// Only RESULT_OK does anything. Any other code records nothing; either way this receiver is
		// unregistered.
		int resultCode = getResultCode();
		switch (resultCode) {
			case Activity.RESULT_OK: {
				Toast.makeText(context, 
						context.getResources().getString(R.string.text_auto_response), 
						Toast.LENGTH_SHORT).show();
				Log.d( TAG, "Result SMS Sent");
				
				try {
					SmsManager mgr = SmsManager.getDefault();
					// divideMessage splits long text into parts that each fit one SMS; the parts
					// are read only in the else branch below.
					ArrayList<String> parts = mgr.divideMessage(PersistentSettings.getCustomMessage());
					// At or above VANILLA_ICE_CREAM a notification is posted instead of writing
					// rows to the SMS provider.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { 
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
						// Set Icon
						int icon = R.drawable.icon;  
						// Set Title
						CharSequence tickerText =  context.getResources().getString(R.string.text_auto_response);
						// Set Text
						CharSequence contentText = contactName;
						// Set Intent ( Sent messages )
						Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
						notificationIntent.setData(Uri.parse("content://mms-sms/conversations/"));
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,0);
						// Sent new notification to bar
						Notification noti = new Notification.Builder(context)
							.setContentTitle(tickerText)
							.setContentText(contentText)
							.setSmallIcon(icon)
							.setOngoing(false)
							.setAutoCancel(true)
							.setContentIntent(contentIntent).build();
						// The id is SendMessageService.mUUID plus one; notifying again with the
						// same id replaces the earlier notification rather than adding another.
						notificationManager.notify(SendMessageService.mUUID+1, noti);  
					} else {
						for( int m = 0; m < parts.size(); m++ ) {
							String text = "";
							// Only the first part can get the auto_reply prefix, and only when
							// KEY_SHOW_AUTO_REPLY_TEXT is set. For example, a message split into
							// three parts gives three rows, and only the first starts with the
							// prefix.
							if( m == 0 ) {
								boolean showAutoReply = PersistentSettings.getInstance(context).getBooleanValue(Constants.KEY_SHOW_AUTO_REPLY_TEXT);
								if( showAutoReply ) {
									text = context.getResources().getString(R.string.auto_reply);
								}
								text += parts.get(m);
								
							} else {
								text = parts.get(m);
							}
							// Record the reply in the SMS sent box.
					        ContentValues values = new ContentValues();
					        values.put("address", mPhoneNumberToRespondTo);
					        values.put("body", text);
					        values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
					        // One sent-box row is inserted per part, so a multi-part reply appears
					        // as several messages.
					        context.getContentResolver().insert(Uri.parse("content://sms"), values);
						}
					}
				} catch( Exception e ) {
					// Exceptions from splitting, notifying or inserting are logged and not
					// rethrown, so unregisterReceiver below still runs.
					Log.e( TAG, "Recording the sent reply failed", e);
				}
				break;
			}
			default:
				break;
		}
		// This runs for every result code, so this instance handles at most one broadcast.
		context.unregisterReceiver(this);
    }
}
