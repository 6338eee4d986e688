/*
 * Home-screen widget with an options button that opens MainActivity and an on/off button that
 * broadcasts ACTION_WIDGET_RECEIVER_TOGGLE back to this provider. onReceive flips the shared
 * auto-respond state between off and call-and-text answering. Every broadcast, toggle or not, then
 * ends by refreshing all instances through onUpdate, which calls buildView for each id. buildView
 * chooses the button image from the current state, so the image always follows the stored state.
 */
package com.client.SMSAnsweringMachine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.client.SMSAnsweringMachine.UserInterface.MainActivity;

public class SMSWidgetProvider extends AppWidgetProvider {
	final String ACTION_WIDGET_RECEIVER_TOGGLE = "ACTION_WIDGET_RECEIVER_TOGGLE";
	/**
	 * Fetched lazily from the application context in buildView and onReceive, before the static
	 * PersistentSettings calls run.
	 */
	PersistentSettings mSettings;
	/**
	 * Called whenever changes are made to the layout.
	 */
	public void buildView(Context context, int appWidgetId) {

		if (mSettings==null) {
			mSettings = PersistentSettings.getInstance(context.getApplicationContext());
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sms_widget);

		// Click listener of the options button (opens up SMSAnsweringMachine).
		Intent intent = new Intent(context, MainActivity.class);

		// Set up pending intent for when the user pushes the options button.
		intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so the
		// widget id extra comes from the latest buildView call.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		//Attach launchintent click activity with R.id.optionsImageButton
		views.setOnClickPendingIntent(R.id.optionsImageButton, pendingIntent);

		// Click Listener: On/Off button
		// set up pending intent to toggle on/off button.
		Intent toggleOnOffIntent = new Intent(context, SMSWidgetProvider.class);
		toggleOnOffIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
		toggleOnOffIntent.setAction(ACTION_WIDGET_RECEIVER_TOGGLE);
		// With flags 0, an existing matching PendingIntent is reused unchanged, keeping the extras
		// from when it was first created.
		PendingIntent toggleOnOffButtonPendingIntent = PendingIntent.getBroadcast(context, 0, toggleOnOffIntent, 0);
		//Attach launchintent click activity with R.id.onOffButton
		views.setOnClickPendingIntent(R.id.onOffButton, toggleOnOffButtonPendingIntent);

		// Any state other than AUTO_RESPOND_OFF shows the on image, including text-only answering.
		if (PersistentSettings.getAutoRespondState().equals(PersistentSettings.AutoRespondStates.AUTO_RESPOND_OFF)) {
			views.setImageViewResource(R.id.onOffButton, R.drawable.widget_off_button);
		} else {
			views.setImageViewResource(R.id.onOffButton, R.drawable.widget_on_button);
		}
		// Push the updated views to the widget.
		ComponentName cn = new ComponentName(context, SMSWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Updating by ComponentName applies these views to every instance of this provider, not
		// just appWidgetId, so with several widgets the last pass of the onUpdate loop decides.
		manager.updateAppWidget(cn, views);
	}

	/**
	 * Overloaded method to receive broadcast intents related to this layout.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass routes the standard widget actions, such as APPWIDGET_UPDATE to onUpdate,
		// before the toggle check below.
		super.onReceive(context, intent);

		Log.d("WidgetProvider", "OnReceive");

		// Menu options
		if (mSettings==null) {
			mSettings = PersistentSettings.getInstance(context.getApplicationContext());
		}
		// Toggle auto respond on or off.
		if (intent.getAction() != null)
		{
			if (intent.getAction().equals(ACTION_WIDGET_RECEIVER_TOGGLE)) {
				String toastString = "";
				// Off becomes AUTO_RESPOND_TO_CALL_TEXT. Any other state, including
				// AUTO_RESPOND_TO_TEXT, becomes off, so a toggle never restores text-only
				// answering.
				if (PersistentSettings.getAutoRespondState().equals(PersistentSettings.AutoRespondStates.AUTO_RESPOND_OFF)) {
					toastString = context.getResources().getString(R.string.on);
					PersistentSettings.setAutoRespondState( PersistentSettings.AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT );
					SendMessageService.setNewMessageIndicator(context,0);
				} else {
					toastString = context.getResources().getString(R.string.off);
					PersistentSettings.setAutoRespondState( PersistentSettings.AutoRespondStates.AUTO_RESPOND_OFF );
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Turning answering off removes every notification this app is showing.
					notificationManager.cancelAll();
				}

				Toast.makeText(context.getApplicationContext(), toastString, 500).show();
			}
		}
		// Runs for every broadcast, so the views are rebuilt even after actions the superclass
		// already handled.
		ComponentName cn = new ComponentName(context, SMSWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = manager.getAppWidgetIds(cn);
		this.onUpdate(context, manager, appWidgetIds);

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {

		Log.d("SMSAnsweringMachine", "WidgetProvider:OnUpdate - Begin");

		// Set all buttons to do something when they're clicked.
		for (int i = 0; i < appWidgetIds.length; i++)
		{
			Log.d("SMSAnsweringMachine", "OnUpdate:Loop");
			int appWidgetId = appWidgetIds[i];
			// An empty id array rebuilds nothing.
			buildView(context, appWidgetId);
		}

		Log.d("SMSAnsweringMachine", "WidgetProvider:OnUpdate - End");
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		ComponentName cn = new ComponentName(context, SMSWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = manager.getAppWidgetIds(cn);
		// Builds the views as soon as the first instance is placed, without waiting for the next
		// scheduled update.
		this.onUpdate(context, manager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		Log.d("SMSAnsweringMachine", "WidgetProvider:OnDeleted - Start");

		super.onDeleted(context, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++)
		{
			int appWidgetId = appWidgetIds[i];
		}

		Log.d("SMSAnsweringMachine", "WidgetProvider:OnDeleted - End");
	}
}
