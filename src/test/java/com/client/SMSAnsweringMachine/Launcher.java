/*
 * Launches MainActivity through the package's launch intent from the manifest and prints the tab
 * titles, every text on the content view and any dialog left showing, typically the licence. It
 * asserts nothing; the printed screen is the result.
 */
package com.client.SMSAnsweringMachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.client.SMSAnsweringMachine.UserInterface.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README), doing the host's part only: launches MainActivity from the manifest as the
 * home screen would and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		// Resolving the launch intent fails if the manifest declares no launcher activity.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		StringBuilder screen = new StringBuilder("Tabs:");
		for (int tab = 0; tab < activity.getActionBar().getTabCount(); tab++) {
			screen.append(" [").append(activity.getActionBar().getTabAt(tab).getText()).append(']');
		}
		print(activity.findViewById(android.R.id.content), screen);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			// The title, the message and both button labels are printed on one block, with the
			// buttons in brackets.
			screen.append("\nDialog: ").append(shadowOf(dialog).getTitle()).append('\n').append(shadowOf(dialog).getMessage())
					.append('[').append(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("] [")
					.append(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()).append(']');
		}
		System.out.println(screen);
	}

	/**
	 * Walks the views depth-first in child order. Buttons, check boxes and editable fields extend
	 * TextView, so their text is printed too, while views that are neither a TextView nor a
	 * ViewGroup are skipped.
	 */
	private static void print(View view, StringBuilder screen) {
		if (view instanceof TextView) {
			screen.append("\n  ").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
				print(((ViewGroup) view).getChildAt(child), screen);
			}
		}
	}
}
