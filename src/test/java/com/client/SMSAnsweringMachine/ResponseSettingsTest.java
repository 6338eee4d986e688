/*
 * Checks ResponseSettings records in the app's database: saving two numbers, reading one back,
 * updating it, deleting one, then deleting all. The adapter is a static field shared by every
 * ResponseSettings. It is set to null before init so that this test does not run against an
 * adapter held from an earlier test.
 */
package com.client.SMSAnsweringMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 14: per-number records in the app's database. */
public class ResponseSettingsTest extends AppTest {

	/**
	 * The fields are set directly, and the last response time is fixed at "1000" so that the
	 * read-back can be compared as one string.
	 */
	private static ResponseSettings record(String number, boolean on, String message) {
		ResponseSettings record = new ResponseSettings();
		record.mPhoneNumber = number;
		record.mAutoRespondOn = on;
		record.mCustomMessage = message;
		record.mLastTimeResponse = "1000";
		return record;
	}

	@Test
	public void recordsAreSavedReadUpdatedAndDeleted() {
		ReflectionHelpers.setStaticField(ResponseSettings.class, "mDBAdapter", null);
		ResponseSettings.init(app);
		// The first record is saved without open and the second after open. Both must be stored,
		// because deleting the second later returns true.
		record("5551234567", true, "Busy").save();
		ResponseSettings other = record("5559876543", false, "Driving");
		other.open();
		other.save();

		ResponseSettings read = new ResponseSettings();
		read.open();
		read.setFromCursor(ResponseSettings.mDBAdapter.getSettings("5551234567"));
		// Joining the four fields with spaces checks them all in one assertion: "5551234567 true
		// Busy 1000".
		assertEquals("5551234567 true Busy 1000", read.mPhoneNumber + " " + read.mAutoRespondOn + " " + read.mCustomMessage + " " + read.mLastTimeResponse);

		read.mAutoRespondOn = false;
		read.mCustomMessage = "Later";
		read.update();
		// open is called again after update, before the next read through the adapter.
		read.open();
		read.setFromCursor(ResponseSettings.mDBAdapter.getSettings("5551234567"));
		assertEquals("false Later", read.mAutoRespondOn + " " + read.mCustomMessage);

		// Once the second number is deleted, one record remains. deleteAllSettingsRecords is
		// expected to report 1 for it and to leave the table empty.
		assertTrue(ResponseSettings.mDBAdapter.deleteSettingsRecord("5559876543"));
		Cursor all = ResponseSettings.mDBAdapter.getAllSettingsRecords();
		assertEquals(1, all.getCount());
		all.close();
		assertEquals(1, ResponseSettings.mDBAdapter.deleteAllSettingsRecords(app));
		assertEquals(0, ResponseSettings.mDBAdapter.getAllSettingsRecords().getCount());
	}
}
