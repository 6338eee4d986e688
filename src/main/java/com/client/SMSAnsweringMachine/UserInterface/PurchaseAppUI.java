/*
 * Keeps a persisted counter of showAlert calls and shows a purchase dialog once the counter
 * reaches the interval, resetting it to zero. State lives in static fields shared with the
 * listeners. showAlert stores the settings and the parent activity, and the checkbox and OK
 * listeners use them, so they depend on showAlert having run first. OK opens the app's store page,
 * and No only dismisses.
 */
package com.client.SMSAnsweringMachine.UserInterface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.client.SMSAnsweringMachine.PersistentSettings;
import com.client.SMSAnsweringMachine.R;

public class PurchaseAppUI {

	private static CheckBox mNeverAgainCheck;
	private static AlertDialog mDlg;
	private static FragmentActivity mParentActivity;
	
	/**
	 * This is the threshold for the incremented counter. The counter moves once per showAlert
	 * call.
	 */
	private static int mNagIntervalDays = 12;
	private static int mCurrentCount;
	
	private static PersistentSettings mSharedPrefs;
	
	private static String DEBUG_TAG = PurchaseAppUI.class.getName();
	
	//******************************************************************
	// Constants for Preference storage.
	//******************************************************************
	public static String PURCHASE_REQUEST_NAG_INTERVAL		= "purchase_request_nag_interval";
	public static String PURCHASE_REQUEST_CURRENT_NAG_COUNT = "purchase_request_nag_count";
	public static String PURCHASE_NEVER_AGAIN 				= "purchase_never_show_again";
	
	/**
	 * Writes every toggle of the checkbox straight to settings through mSharedPrefs, which
	 * showAlert set.
	 */
	private static CompoundButton.OnCheckedChangeListener mNeverShowAgainOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				mSharedPrefs.putBoolean(PURCHASE_NEVER_AGAIN, isChecked);
			}
	};
	
	/**
	 * Starts a view intent for the store page through the stored parent activity, then closes the
	 * dialog.
	 */
	private static  DialogInterface.OnClickListener mPositiveClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final String MARKET_URI = "http://market.android.com/search?q=pname:com.example.AutoAnswerAll";
			
			Uri marketUri = Uri.parse(MARKET_URI);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			mParentActivity.startActivity(marketIntent);
			
			dialog.dismiss();
		}
	};

	private static  DialogInterface.OnClickListener mNegativeClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	
	public static boolean showAlert(FragmentActivity parentActivity) {

		boolean shown = false;
		mSharedPrefs = PersistentSettings.getInstance(parentActivity.getApplicationContext());

		mParentActivity = parentActivity;

		//******************************************************************
		// Read the current nag count
		//****************************************************************** 
		mCurrentCount = mSharedPrefs.getIntValue(PURCHASE_REQUEST_CURRENT_NAG_COUNT);
		if (mCurrentCount == -1)
		{
		}
		
		// Example: a stored 11 becomes 12, which is not below 12, so the dialog shows and 0 is
		// saved. From 0, the next eleven calls save 1 through 11 and show nothing.
		mCurrentCount++;
		
		//******************************************************************
		// Only show the dialog once the nag count reaches the interval
		//******************************************************************
		if (mCurrentCount < mNagIntervalDays) {
			
			Log.d(DEBUG_TAG, "Purchase App Nag Count: " + mCurrentCount);
			mSharedPrefs.setIntValue(PURCHASE_REQUEST_CURRENT_NAG_COUNT, (int)mCurrentCount);
		}  
		else
		{
			// The reset happens before the dialog is built, so the counter restarts even if
			// inflating or showing the dialog throws.
			mSharedPrefs.setIntValue(PURCHASE_REQUEST_CURRENT_NAG_COUNT, 0);
		
			View retView = parentActivity.getLayoutInflater().inflate(R.layout.purchase_my_app_dlg, null, false);
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parentActivity);
			
			// The checkbox belongs to the inflated custom view, so it is looked up there and not
			// in the activity.
			mNeverAgainCheck = (CheckBox)retView.findViewById(R.id.neverAgainCheckBox);
			mNeverAgainCheck.setOnCheckedChangeListener(mNeverShowAgainOnCheckedChangeListener);
			
			String strAcceptButton = mParentActivity.getResources().getString(android.R.string.ok);
			dlgBuilder.setPositiveButton(strAcceptButton, mPositiveClickListener);
			
			String strRejectButton = mParentActivity.getResources().getString(R.string.no);
			dlgBuilder.setNegativeButton(strRejectButton, mNegativeClickListener);
			
			dlgBuilder.setView(retView);
			dlgBuilder.setIcon(mParentActivity.getResources().getDrawable(R.drawable.icon));
			dlgBuilder.setTitle(mParentActivity.getResources().getString(R.string.purchase));
			dlgBuilder.show();
			// Only this branch returns true. Calls that only advance the counter return false.
			shown = true;
		}
		
		return shown;
	}
}
