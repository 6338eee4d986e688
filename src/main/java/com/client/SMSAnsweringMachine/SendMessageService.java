package com.client.SMSAnsweringMachine;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.client.SMSAnsweringMachine.UserInterface.MainActivity;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends auto-reply texts, either to the senders of the message parts in msg or to mPhoneNumber
 * after a call. Each start also restarts a timer that checks whether auto-respond has expired.
 */
public class SendMessageService extends Service { 
	private String TAG = "SendMessageService"; 
	ArrayList <String> mMsgList;
	/**
	 * This is the number every sendSMS call goes to. respondToSMS overwrites it for each sender,
	 * and respondToPhone uses whatever value it already holds.
	 */
	public static String mPhoneNumber;
	
	public static   int mUUID = 59478534;
	
	public static boolean mRespondToPhone = false;  // True for responding to incoming call, false for text responses.
	
	// Set while a start request is being processed.
	public static boolean mResponding = false;
	
	/**
	 * These message parts must be set before the service is started with the "SendSMS" extra.
	 * Otherwise respondToSMS answers nothing.
	 */
	public static SmsMessage[] msg = null;

	PersistentSettings mPersistentVars = null; 
	
	KeyguardManager.KeyguardLock mKeyLock = null;
	PowerManager.WakeLock mWakeLock = null; 
	
	private LastResponseHelper mLastReponse = new LastResponseHelper();
	
	private Timer mTimer = null;
	
	@Override
	public void onCreate() {

		Log.d(TAG, "OnCreate");
		super.onCreate();

	    Log.d(TAG, "OnCreate:End");
	}

	public void onDestroy() {
		if (mTimer != null)
			mTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Each start sends once and then replaces the Timer, which first fires after 5 seconds and
	 * then every 5 seconds. The last one is cancelled when the service is destroyed.
	 */
	public void onStart(Intent intent, int startID) {

		super.onStart(intent, startID);
		startService(intent, startID);
		
		// Create timer to determine if the service needs to be shut down.
		
		if (mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		
		mTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				
				// Call the shutdown handler.
				PersistentSettings.shutDownIfTimeExpired();
				
				// This removes the notification posted by setNewMessageIndicator once auto-respond
				// is off. Both places use mUUID as the notification id.
				if (PersistentSettings.getAutoRespondState().equals(PersistentSettings.AutoRespondStates.AUTO_RESPOND_OFF)) {
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(mUUID);
				}
			}
			
		}, 5000, 5000);
		
	}

	/**
	 * This runs synchronously, so mResponding is true only for the duration of this call.
	 * respondToSMS only posts delayed sends, so the flag is already false when those replies go
	 * out.
	 */
	private void startService(Intent intent, int startID) {
		
		Log.d(TAG, "startService");
		
		initMessageService(); 
		
		mResponding = true;
		
		// Any start without the "SendSMS" extra is treated as a response to a call. A restart with
		// a null intent answers nothing.
		if (intent != null && intent.hasExtra("SendSMS")) {
			mRespondToPhone = false;
			respondToSMS(getApplicationContext());
		}
		else if (intent != null)
		{
			mRespondToPhone = true;
			respondToPhone(getApplicationContext());
		}
		
		mResponding = false;
		Log.d(TAG, "startService:End");

	}
	
	/**
	 * Posts a notification that is not auto-cancelled and opens MainActivity, but only while
	 * SETTINGS_SHOW_NOTIFICATIONS is true, which is the default. Reusing mUUID replaces the
	 * earlier notification instead of adding another. messageCount is not read.
	 */
	public static void setNewMessageIndicator(Context context, int messageCount) {
    	
		if (PersistentSettings.getInstance(context).getBooleanValue(Constants.SETTINGS_SHOW_NOTIFICATIONS, true) == true) {
			
			NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			String statusString = context.getResources().getString(R.string.auto_reply_on);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
			
			Notification notification =	builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.icon).setTicker(statusString).
												setWhen(System.currentTimeMillis()).setAutoCancel(false).setContentTitle(context.getApplicationContext().getString(R.string.app_name)).
												setContentText(statusString).getNotification();
			
			nm.notify(mUUID, notification);
		}
    	
    }
	
	private void stopService() {
		Log.d(TAG, "stopService");
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * The settings instance is fetched once per service object, and later calls keep it.
	 */
	public void initMessageService() {
	    Log.d(TAG, "initMessageService:start");
		
 	    if (mPersistentVars == null)
	    	mPersistentVars= PersistentSettings.getInstance(this);
	    
	    Log.d(TAG, "initMessageService:end");
	}
	
	/**
	 * The "Auto Reply: " prefix is always added here. In respondToSMS it depends on a setting.
	 */
	public void respondToPhone(Context context) {
	    Log.d(TAG, "respondToPhone:start");
		String responseString="Auto Reply: " + PersistentSettings.getCustomMessage();
		sendSMS(context, responseString);
		
		mRespondToPhone=false;
		Log.d(TAG, "respondToPhone:end");

  }
	
	/**
	 * Message parts with empty bodies are skipped, and so are senders of 6 characters or fewer. A
	 * part is answered only if the no-reply window for that number has passed.
	 */
	public void respondToSMS(Context context) {
	    Log.d(TAG, "respondToSMS:start");
		
		if (msg!=null)
		{
			for(int i=0;i<msg.length;i++)
			{
				String message = msg[i].getDisplayMessageBody();
				String lowerCaseMessage;
				if (message != null && message.length() > 0)
				{
					lowerCaseMessage = message.toLowerCase();
					String msgSource = msg[i].getOriginatingAddress();
					// The body was lowercased, so the prefix check ignores case. It stops two
					// auto-responders from answering each other.
					if (!lowerCaseMessage.startsWith("auto reply:") && (msgSource.length() > 6))   // If not an auto response then respond with an auto response. 
					{
						mPhoneNumber = msgSource;
						
						// *********************************************************
						//Response string
						// *********************************************************
						String autoReply = "";
						
						boolean showAutoReply = (PersistentSettings.getInstance(context).getBooleanValue(Constants.KEY_SHOW_AUTO_REPLY_TEXT) == true);
						
						if (showAutoReply == true) 
							autoReply = context.getResources().getString(R.string.auto_reply);
						
						String strResponse = autoReply + PersistentSettings.getCustomMessage();
						
    					// *********************************************************
    					// When the last message for this phone number was sent.
    					// *********************************************************
    					String szSavedTime = PersistentSettings.getInstance(context).getStringValue("TIME_LAST_RESPOND_" + mPhoneNumber);
    					
    					long currentTime = System.currentTimeMillis();
    					
    					// *********************************************************
    	    			// The number of minutes that needs to pass between messages. 
    	    			// *********************************************************
    					String szAllowedTime = PersistentSettings.getInstance(context).getStringValue(Constants.KEY_REPLY_NO_REPLY_TIME);
    					
						// Both settings must hold numeric strings, because Long.valueOf throws
						// otherwise and nothing in this method catches it.
						long numberOfAllowedMinutesBetweenResponse = Long.valueOf(szAllowedTime);
						long lastTimeUsedSent = Long.valueOf(szSavedTime);
    					
						/*
						 * # of minutes * 60 seconds * 1000 milliseconds = time in milliseconds 
						 */
						numberOfAllowedMinutesBetweenResponse = numberOfAllowedMinutesBetweenResponse * 60 * 1000;
						
						Log.d(TAG, "Last Message Time for " + mPhoneNumber + " = " + szSavedTime);
						Log.d(TAG, "Current Time           = " + currentTime);
						
						// *********************************************************
    					// Check if it is ok to send a response based upon filters.
    					// ********************************************************* 
						if (currentTime > (lastTimeUsedSent + numberOfAllowedMinutesBetweenResponse) || (lastTimeUsedSent == -1)) {
	    					// *********************************************************
	    	    			// Get the delay time from the settings.
	    	    			// *********************************************************
	    					szSavedTime = PersistentSettings.getInstance(context).getStringValue(Constants.KEY_REPLY_SEND_DELAY_TIME);
	    					
	    					long delayTime = Long.valueOf(szSavedTime);
							/*
							 * # of minutes * 60 seconds * 1000 milliseconds = time in milliseconds 
							 */
	    					delayTime = delayTime * 60 * 1000;
	    					
	    					// This detection time, not the send time, is saved now, so that later
	    					// texts from this number within the window are not answered twice, and
	    					// again by the handler when the delayed send runs.
	    					SendMessageHandler sendMessageHandler = new SendMessageHandler(context, mPhoneNumber, strResponse, currentTime);
	    					
	    					// The send is posted to the calling thread's queue and runs after
	    					// delayTime ms. A delay of 0 runs it as soon as the queue allows.
	    					sendMessageHandler.postDelayed(sendMessageHandler.mRunnable, delayTime);
	    					PersistentSettings.getInstance(context).setStringValue("TIME_LAST_RESPOND_" + mPhoneNumber, String.valueOf(currentTime));
	    					
							/*
							 * Message is sent by the sendMessageHandler (see class towards bottom of this source file)
							 */
						}
						
					}
				}
			}
	    	Log.d(TAG, "respondToSMS:end");
		}
  }
	
	/**
	 * The text goes to mPhoneNumber, not to a parameter; a delayed send sets it to its own number
	 * first. Both result receivers are registered anew on every call, and each unregisters itself
	 * on its result.
	 */
	private void sendSMS(Context context, String message) {
	    Log.d(TAG, "sendSMS:start");
		String SENT 				= "SMS_SENT" + context.getApplicationContext().getString(R.string.app_name);
        String DELIVERED 			= "SMS_DELIVERED"; 

		if (context != null) {
			PendingIntent sentPI 			= PendingIntent.getBroadcast(context, 0, 		new Intent(SENT), PendingIntent.FLAG_ONE_SHOT);
	        PendingIntent deliveredPI 		= PendingIntent.getBroadcast(context, 0, 		new Intent(DELIVERED), PendingIntent.FLAG_ONE_SHOT);
	       	
	        ArrayList<PendingIntent> sentPIList= new ArrayList<PendingIntent>();
	        sentPIList.add(sentPI);
	        ArrayList<PendingIntent> deliveredPIList= new ArrayList<PendingIntent>();
	        deliveredPIList.add(deliveredPI);
	    
	        //---when the SMS has been sent---
	        context.registerReceiver(new ReceiveSMSResult(mPhoneNumber), new IntentFilter(SENT));
	        
	        
	        //---when the SMS has been delivered---
	        context.registerReceiver(new BroadcastReceiver(){
	        	
				@Override
	            public void onReceive(Context context, Intent intent) { 

					context.unregisterReceiver(this);
					try {
			                switch (getResultCode())
			                {        
				                case Activity.RESULT_OK:
				            
				                	Toast.makeText(context, "SMS delivered", Toast.LENGTH_SHORT).show();
				                	Log.d(TAG, "Result delivered");
									// A delivery report stops the service whether the text was
									// delivered or not.
									stopSelf();
				  	                break;
				  	                
				                case Activity.RESULT_CANCELED:
	
				                	Toast.makeText(context, "SMS not delivered", Toast.LENGTH_SHORT).show();
				                	Log.d(TAG, "Result Canceled");
				                	stopSelf();                  
				                	break;   
				                	
				                default:
				                	// Nothing for default case
				                	break;
			                }
					
					} catch(Exception e) {
	
						for (StackTraceElement ste : e.getStackTrace()) {
							
							String fileName 	= "File Name = " + ste.getFileName();
							String methodName 	= " Method Name = " + ste.getMethodName();
							String lineNumber 	= " Line Number " + ste.getLineNumber();
	
								Map<String, String> error = new HashMap<String, String>();
								error.put(e.getLocalizedMessage(), fileName + methodName + lineNumber);
								
						}
					}
				}        
	        }, new IntentFilter(DELIVERED));        


	        try {
		        // *********************************************************
		        // Split and send the message
		        // *********************************************************
	        	SmsManager sm = SmsManager.getDefault();
	    		if (mMsgList != null)
	    			mMsgList.clear();
	    		// divideMessage returns a new list, so clearing beforehand affects only the
	    		// previous list.
	    		mMsgList=sm.divideMessage(message);
	         	sm.sendMultipartTextMessage(mPhoneNumber, null, mMsgList, sentPIList, deliveredPIList);
	         	
	         	// get(0) is the first part of the split text.
	         	String szMessageEvent = "Message Success: " + mMsgList.get(0);
	         	
	         	
	         	Map<String, String> msgEvent = new HashMap<String, String>();
	         	msgEvent.put(TAG, szMessageEvent);
	        }
	        
	        catch (Exception exception) {
	        	Log.e(TAG, "sendSMS failed", exception);
	        }
	    Log.d(TAG, "sendSMS:end");        
        
		}
	}
	
	/**
	 * Holds one pending reply so that the delayed send records its time under the number that
	 * triggered it.
	 */
	class SendMessageHandler extends Handler
	{
    	private Context mContext;
    	private String mNumber;
    	private String mResponseString;
    	private long mCurrentTime;
    	
    	SendMessageHandler(Context context, String phoneNumber, String responseString, long currentTime) {
    		mContext = context;
    		mNumber = phoneNumber;
    		mResponseString = responseString;
    		mCurrentTime = currentTime;
    	}
    	
        public Runnable mRunnable = new Runnable() {
            public void run() {
            	
            	// sendSMS texts mPhoneNumber, so point it back at the number that triggered this reply.
            	mPhoneNumber = mNumber;
            	sendSMS(mContext, mResponseString);
            	
            	// respondToSMS reads this key to enforce the no-reply window.
            	PersistentSettings.getInstance(mContext).setStringValue("TIME_LAST_RESPOND_" + mNumber, String.valueOf(mCurrentTime));
            	
            	Log.d(TAG, "******************** Message Sent        = " + mNumber);
            }
        };
    }
	
	class LastResponseHelper {
		String mLastTimeSent;
		String mLastPhoneNumber;
		long  mNumberOfMinutesTilNextResponse;
		long  mLastBaseMilliseconds;
		
		LastResponseHelper() {
			mLastPhoneNumber = "0";
			
		}

		/**
		 * Returns false only when phoneNumber equals the last number and no more than
		 * mNumberOfMinutesTilNextResponse minutes have passed since mLastBaseMilliseconds. Any
		 * other number gets true.
		 */
		public boolean respondToSMS(String phoneNumber) {
			boolean respond = true;
			
			// compareTo throws NullPointerException if phoneNumber is null.
			if (mLastPhoneNumber.compareTo(phoneNumber) == 0) {
				long expiredTime = System.currentTimeMillis() - mLastBaseMilliseconds;
				if (mLastPhoneNumber.compareTo(phoneNumber) == 0 &&
						expiredTime > mNumberOfMinutesTilNextResponse * 60 * 1000) {
					respond = true;
				}
				else
					respond = false;
			}
			return respond;
		}
		
		public void sendSMS_onReceive(String phoneNumber)
		{

			Calendar calendar = Calendar.getInstance();
			DateFormat formatter = DateFormat.getTimeInstance();
			formatter.setCalendar(calendar);
			Date currentTime = new Date(System.currentTimeMillis());
			formatter.format(currentTime);
		}
	}
}
