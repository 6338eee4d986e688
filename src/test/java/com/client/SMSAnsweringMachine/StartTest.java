/*
 * Checks the first-run licence dialog. Accepting is remembered, so a later start shows no dialog
 * and shows the two tabs. Refusing or cancelling finishes the activity, and the dialog comes back
 * on the next start.
 */
package com.client.SMSAnsweringMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.client.SMSAnsweringMachine.UserInterface.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the licence dialog, then the two tabs. */
public class StartTest extends AppTest {

	/**
	 * Builds and sets up a new activity, then requires the latest dialog to be the showing licence
	 * dialog with its title and message. Each call therefore also proves that the dialog appeared.
	 */
	private MainActivity firstStart() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		assertEquals(app.getString(R.string.eula_dialog_title), shadowOf(eula).getTitle());
		assertTrue(shadowOf(eula).getMessage().toString().startsWith("This app answers texts and calls"));
		return activity;
	}

	@Test
	public void acceptIsStoredAndTheTabsShow() {
		firstStart();
		// After accepting, a new activity leaves the latest dialog as the same accepted object,
		// which shows that no new licence dialog was opened.
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		Dialog accepted = ShadowDialog.getLatestDialog();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		assertEquals(accepted, ShadowDialog.getLatestDialog());
		assertEquals(2, activity.getActionBar().getTabCount());
		assertEquals("Auto reply", activity.getActionBar().getTabAt(0).getText());
		assertEquals("Settings", activity.getActionBar().getTabAt(1).getText());
	}

	@Test
	public void refuseOrBackFinishesAndTheDialogShowsAgain() {
		MainActivity activity = firstStart();
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		Dialog refused = ShadowDialog.getLatestDialog();
		activity = firstStart();
		// A different dialog object shows that the refused dialog was shown again rather than
		// reused.
		assertNotSame(refused, ShadowDialog.getLatestDialog());
		// Cancelling acts like the back key. idle lets the cancel handling run before the
		// finishing check, and the start that follows must show the dialog again.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(activity.isFinishing());
		firstStart();
	}
}
