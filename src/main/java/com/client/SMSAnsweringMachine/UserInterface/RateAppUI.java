/*
 * Decides, each time showAlert runs, whether to ask the user to rate the app, and builds and shows
 * that prompt when it is due. A call counter and a never-again flag live in PersistentSettings, so
 * the count carries across runs. showAlert stores the settings and activity in static fields that
 * the OK button and checkbox listeners read later, so it must have run before any of them fire. It
 * returns true when the flag is set or the dialog was shown, and false when the call only advanced
 * the count.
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

public class RateAppUI
{
	private static int              mCurrentCount;
	private static PersistentSettings mSharedPrefs;
	private static FragmentActivity mParentActivity;
	private static CheckBox         mNeverAgainCheck;
	private static String           DEBUG_TAG = RateAppUI.class.getName();
	/**
	 * The incremented count must reach this value before the dialog is shown.
	 */
	private static int              mNagIntervalDays = 7;
	
	public	static String					RATE_REQUEST_NAG_INTERVAL 		= "rate_request_nag_interval";
	public	static String					RATE_REQUEST_CURRENT_NAG_COUNT 	= "rate_request_nag_count";
	public	static String					RATE_NEVER_AGAIN 				= "rate_never_show_again";
	
	private static CompoundButton.OnCheckedChangeListener mNeverShowAgainOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Writes the flag on every toggle, so unchecking the box before pressing No clears the
			// flag again and the prompt keeps coming back.
			mSharedPrefs.putBoolean(RATE_NEVER_AGAIN, isChecked);
		}
	};

	private static DialogInterface.OnClickListener  mPositiveClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			String 	urlString = "market://details?id=" + mParentActivity.getPackageName();
	    	Intent 	intent 	  = new Intent();
	    	intent.setAction(Intent.ACTION_VIEW);
	    	intent.setData(Uri.parse(urlString));
	    	mParentActivity.startActivity(intent);
	    	
			// Opens the market details page for this app's package, then sets the flag so that
			// every later call to showAlert returns early.
			mSharedPrefs.putBoolean(RATE_NEVER_AGAIN, true);
			dialog.dismiss();
		}
    };

	private static DialogInterface.OnClickListener  mNegativeClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
    };

	private static AlertDialog mDlg;
    
    public static boolean showAlert(FragmentActivity parentActivity)
    {
    	boolean 				retVal 			= false;
		mSharedPrefs = PersistentSettings.getInstance(parentActivity.getApplicationContext());
		mParentActivity = parentActivity;
		
		if (mSharedPrefs.getBooleanValue(RATE_NEVER_AGAIN, false))
		{
			retVal = true;
		}
		else
		{
			mCurrentCount					= mSharedPrefs.getIntValue(RATE_REQUEST_CURRENT_NAG_COUNT);
			if (mCurrentCount == -1)
			{
			}
			// With 5 stored, the count becomes 6, which is below 7, so 6 is saved and nothing is
			// shown; with 6 stored, it becomes 7 and the dialog path runs.
			mCurrentCount++;

			if (mCurrentCount < mNagIntervalDays)
			{
				Log.d(DEBUG_TAG, "Place Icon Nag Count: " + mCurrentCount);
				mSharedPrefs.setIntValue(RATE_REQUEST_CURRENT_NAG_COUNT, mCurrentCount);
			}
			else
			{
				// Resetting to 0 means the next six calls only count and the seventh shows the
				// dialog again, unless the flag gets set first.
				mSharedPrefs.setIntValue(RATE_REQUEST_CURRENT_NAG_COUNT, 0);
				
				View 					retView 	 	= parentActivity.getLayoutInflater().inflate(R.layout.rate_my_app_dlg, null, false);
				AlertDialog.Builder 	dlgBuilder 		= new AlertDialog.Builder(parentActivity);
				
				mNeverAgainCheck= (CheckBox) retView.findViewById(R.id.neverAgainCheckBox);
				mNeverAgainCheck.setOnCheckedChangeListener(mNeverShowAgainOnCheckedChangeListener);

				String strAcceptButton = mParentActivity.getResources().getString(android.R.string.ok);
				dlgBuilder.setPositiveButton(strAcceptButton,  mPositiveClickListener);
				String strRejectButton = mParentActivity.getResources().getString(R.string.no);
				dlgBuilder.setNegativeButton(strRejectButton,  mNegativeClickListener);
					
				dlgBuilder.setView(retView);
				dlgBuilder.setIcon(mParentActivity.getResources().getDrawable(R.drawable.icon));
				dlgBuilder.setTitle(mParentActivity.getResources().getString(R.string.rate));
					
				dlgBuilder.show();
	
				retVal = true;
			}
		}
   	
    	return(retVal);
    }
}
