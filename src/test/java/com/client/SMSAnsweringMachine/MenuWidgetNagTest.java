/*
 * Drives the main screen's options menu, the home screen widget, the auto-reply notification and
 * the rating and purchase prompts, and checks the intents, dialogs, toasts, stored settings and
 * notifications that each one produces. The application, settings and the start, idle and click
 * helpers come from AppTest. Only the menu test registers ContactsProvider under the "contacts"
 * authority, so that its share flow finds one contact with one email address. The two prompt tests
 * count activity resumes and fresh starts, so the number and order of those calls decide when a
 * dialog appears.
 */
package com.client.SMSAnsweringMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Contacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.client.SMSAnsweringMachine.PersistentSettings.AutoRespondStates;
import com.client.SMSAnsweringMachine.UserInterface.MainActivity;
import com.client.SMSAnsweringMachine.UserInterface.PurchaseAppUI;
import com.client.SMSAnsweringMachine.UserInterface.RateAppUI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WidgetHost;

/** Jobs 9 to 13: the options menu, the widget, the notification and the two nags. */
public class MenuWidgetNagTest extends AppTest {

	/** The phone's contacts: one person, with an email address. */
	public static class ContactsProvider extends ContentProvider {
		/**
		 * Returning true tells the framework the provider loaded.
		 */
		public boolean onCreate() { return true; }
		/**
		 * Builds its cursor from the caller's own projection, so the values in each row must line
		 * up with the columns the app asks for. A path starting with /people yields one person
		 * row. A selection of exactly "7=person" yields one email-kind contact method. Anything
		 * else yields an empty cursor.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(projection);
			if (uri.getPath().startsWith("/people")) {
				rows.addRow(new Object[] { "Ann", 3, 7 });
			} else if ("7=person".equals(selection)) {
				// The 7 here matches the person id in the people row and the id that the menu test
				// appends to the picked URI, so the lookup for the picked person finds this row.
				rows.addRow(new Object[] { 7, Contacts.KIND_EMAIL, "ann@example.org" });
			}
			return rows;
		}
		/**
		 * The tests only read contacts, so each write method changes nothing and returns null or
		 * 0.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The cast requires the latest dialog to be an AlertDialog. String.valueOf turns a missing
	 * title into the text "null", so comparing it with a title string fails instead of throwing.
	 */
	private String latestDialogTitle() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void theMenuSharesShowsAboutAndOpensSettings() {
		// This has to be registered before the activity starts, so that the app's contact queries
		// reach this provider.
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		MainActivity activity = start().get();
		ShadowActivity screen = shadowOf(activity);
		screen.clickMenuItem(R.id.menu_share);
		// Share first asks for a contact pick against the People URI. The test answers by passing
		// back a result whose data is person 7.
		Intent pick = screen.getNextStartedActivityForResult().intent;
		assertEquals(Contacts.People.CONTENT_URI, pick.getData());
		screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.People.CONTENT_URI, "7")));
		// The email intent arrives wrapped in EXTRA_INTENT of the started activity, the way a
		// chooser carries it.
		Intent email = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ann@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Android App", email.getStringExtra(Intent.EXTRA_SUBJECT));

		screen.clickMenuItem(R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutversiontext)).getText().toString());
		assertEquals(app.getString(R.string.copyrightstring), ((TextView) about.findViewById(R.id.aboutcopyrighttext)).getText().toString());
		about.findViewById(R.id.donate).performClick();
		assertEquals(Intent.ACTION_VIEW, screen.getNextStartedActivity().getAction());
		about.findViewById(R.id.aboutok).performClick();
		assertFalse(about.isShowing());

		// Choosing Settings from the menu selects tab index 1. idle lets the tab's content be
		// added before its checkbox is looked up.
		screen.clickMenuItem(R.id.menu_settings);
		idle();
		assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
		assertNotNull(activity.findViewById(R.id.checkbox_silence_phone_ring));
	}

	@Test
	@Config(shadows = WidgetHost.class)
	public void theWidgetTogglesAutoReply() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widget = widgets.createWidget(SMSWidgetProvider.class, R.layout.sms_widget);
		View view = widgets.getViewFor(widget);
		// The first click moves the stored state from off to answering calls and texts, shows the
		// "on" toast, posts one notification and swaps the button's drawable. idle runs the queued
		// work before the checks. The WidgetHost shadow applies updates addressed to the provider
		// to this widget, which the drawable check relies on.
		view.findViewById(R.id.onOffButton).performClick();
		idle();
		assertEquals(AutoRespondStates.AUTO_RESPOND_TO_CALL_TEXT, PersistentSettings.getAutoRespondState());
		assertEquals(app.getString(R.string.on), ShadowToast.getTextOfLatestToast());
		assertEquals(1, notifications.getActiveNotifications().length);
		assertEquals(R.drawable.widget_on_button, shadowOf(((ImageView) view.findViewById(R.id.onOffButton)).getDrawable()).getCreatedFromResId());
		// The second click reverses all four: the state goes off, the "off" toast shows, no
		// notification remains and the off drawable is shown.
		view.findViewById(R.id.onOffButton).performClick();
		idle();
		assertEquals(AutoRespondStates.AUTO_RESPOND_OFF, PersistentSettings.getAutoRespondState());
		assertEquals(app.getString(R.string.off), ShadowToast.getTextOfLatestToast());
		assertEquals(0, notifications.getActiveNotifications().length);
		assertEquals(R.drawable.widget_off_button, shadowOf(((ImageView) view.findViewById(R.id.onOffButton)).getDrawable()).getCreatedFromResId());

		// The options button starts MainActivity through the application context rather than an
		// activity.
		view.findViewById(R.id.optionsImageButton).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theNotificationShowsWhileOnAndAllowed() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityController<MainActivity> controller = start();
		settings.putBoolean("turn_off_silence_prompts", true);
		((ToggleButton) controller.get().findViewById(R.id.textMessagesToggleButton)).setChecked(true);
		// Pausing with the texts toggle on posts the auto-reply notification with the
		// auto_reply_on ticker text. Pausing again after the toggle is cleared leaves no
		// notification.
		controller.pause();
		assertEquals(app.getString(R.string.auto_reply_on), notifications.getActiveNotifications()[0].getNotification().tickerText);
		controller.resume();
		((ToggleButton) controller.get().findViewById(R.id.textMessagesToggleButton)).setChecked(false);
		controller.pause();
		assertEquals(0, notifications.getActiveNotifications().length);

		// Once notifications are turned off in settings, refreshing the indicator with 0 shows
		// none.
		settings.putBoolean(Constants.SETTINGS_SHOW_NOTIFICATIONS, false);
		SendMessageService.setNewMessageIndicator(app, 0);
		assertEquals(0, notifications.getActiveNotifications().length);
	}

	@Test
	public void everySeventhResumeAsksForARating() {
		ActivityController<MainActivity> controller = start();
		// The loop starts at 2 because start() already gave the first resume. Resumes 2 to 6 must
		// not show the rating dialog and resume 7 must show it.
		for (int resume = 2; resume <= 7; resume++) {
			controller.pause().resume();
			idle();
			assertEquals(resume == 7, app.getString(R.string.rate).equals(latestDialogTitle()));
		}
		Dialog rate = ShadowDialog.getLatestDialog();
		((CheckBox) rate.findViewById(R.id.neverAgainCheckBox)).setChecked(true);
		assertTrue(settings.getBooleanValue(RateAppUI.RATE_NEVER_AGAIN));
		click(rate, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.client.SMSAnsweringMachine", shadowOf(app).getNextStartedActivity().getDataString());
		// Seven more resumes make one full cycle. The latest dialog is still the same object
		// afterwards, so no new rating dialog was shown.
		for (int resume = 1; resume <= 7; resume++) {
			controller.pause().resume();
			idle();
		}
		assertEquals(rate, ShadowDialog.getLatestDialog());
	}

	@Test
	public void everyTwelfthStartAsksForThePurchase() {
		start();
		// Twelve new activities are built after start(). Only the twelfth may leave the purchase
		// dialog as the latest one.
		for (int next = 1; next <= 12; next++) {
			Robolectric.buildActivity(MainActivity.class).setup();
			idle();
			assertEquals(next == 12, app.getString(R.string.purchase).equals(latestDialogTitle()));
		}
		Dialog purchase = ShadowDialog.getLatestDialog();
		((CheckBox) purchase.findViewById(R.id.neverAgainCheckBox)).setChecked(true);
		assertTrue(settings.getBooleanValue(PurchaseAppUI.PURCHASE_NEVER_AGAIN));
		click(purchase, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		// After "never again" and the positive button, the stored nag count reads 0.
		assertEquals(0, settings.getIntValue(PurchaseAppUI.PURCHASE_REQUEST_CURRENT_NAG_COUNT));
	}
}
