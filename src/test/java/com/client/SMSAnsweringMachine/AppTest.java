package com.client.SMSAnsweringMachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.client.SMSAnsweringMachine.UserInterface.MainActivity;
import com.client.SMSAnsweringMachine.UserInterface.MainFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.SmsService;

/**
 * A new install for each test: the app's static settings handles are dropped, as a new process
 * would have them, and the phone's SMS service stand-in is registered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	protected PersistentSettings settings;

	@Before
	public void newInstall() {
		ReflectionHelpers.setStaticField(PersistentSettings.class, "mInstance", null);
		ReflectionHelpers.setStaticField(MainFragment.class, "mPersistentVals", null);
		SmsService.register();
		app = RuntimeEnvironment.getApplication();
		settings = PersistentSettings.getInstance(app);
	}

	/** Starts MainActivity and, when the licence dialog shows, presses Accept as a user does. */
	protected ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		Dialog eula = ShadowDialog.getLatestDialog();
		if (eula != null && eula.isShowing() && shadowOf((AlertDialog) eula).getTitle().equals(app.getString(R.string.eula_dialog_title))) {
			click(eula, AlertDialog.BUTTON_POSITIVE);
		}
		return controller;
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service that the app started, as Android does, then what it posted. */
	protected static void runStartedService() {
		idle();
		Intent started = shadowOf(app()).getNextStartedService();
		if (started != null) {
			Robolectric.buildService(SendMessageService.class, started).create().startCommand(0, 1);
			idle();
		}
	}

	/** The number and the text of the reply sent since the last call, or null. */
	protected static String[] sent() {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
		sms.clearLastSentMultipartTextMessageParams();
		return sent == null ? null : new String[] { sent.getDestinationAddress(), String.join("", sent.getParts()) };
	}

	protected static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		idle();
	}
}
