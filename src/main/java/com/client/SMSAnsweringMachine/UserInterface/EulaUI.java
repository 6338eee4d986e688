package com.client.SMSAnsweringMachine.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

import com.client.SMSAnsweringMachine.LocalizedFileReader;
import com.client.SMSAnsweringMachine.PersistentSettings;
import com.client.SMSAnsweringMachine.R;

/**
 * Shows the licence dialog until it is accepted. Its state lives in statics shared with the
 * listeners, so only the activity from the most recent call is finished on refusal.
 */
public class EulaUI {

	static Activity 			mActivityMainApp;	
	static AlertDialog.Builder 	mDialogBuilder;
	static AlertDialog 			mDialog;
	static int         			miVersion;          // Version passed in by the caller
	static PersistentSettings		prefs;
	static boolean				mbUserAcceptedTerms=false;

	private static final String TAG = "EulaUI";
	
	static String strEULATextFilename = "EULAText";
	
	//******************************************************************
	// Constants for Preference storage.
	//******************************************************************
	public static String SETTINGS_AGREEMENT_SET				= "settings_agreement_set";
	

	//******************************************************************
	// static method to determine if the dialog needs to be displayed;
	// checks from preferences whether the agreement was already
	// accepted, and if not the dialog is shown
	//******************************************************************
	public static boolean DisplayEulaDialog(Activity activityMainApp, int iVersion)
	{
		// Returns true only when acceptance was already stored. The dialog does not block, so a
		// user who accepts it now is reported only on the next call.
		miVersion=iVersion;
		
		mActivityMainApp = activityMainApp;

		// Kept static because the button and cancel listeners write through it after this method
		// returns.
		prefs= PersistentSettings.getInstance(activityMainApp);
		
		//******************************************************************
		// query preferences, see agreement has been accepted, if so return		
		// that status 
		//******************************************************************
		boolean bAlreadyAccepted = prefs.getBoolean(SETTINGS_AGREEMENT_SET, false);
		// The accept listener later sets this to true. Until then it mirrors the stored value.
		mbUserAcceptedTerms = bAlreadyAccepted;
		
		
	    //******************************************************************
		// if agreement was not already accepted, then create, display
		// and decide what to do, approve or not, in the on click method.
	    //******************************************************************
		if (!bAlreadyAccepted)
		{
			//******************************************************************
			// create and display the dialog
			//******************************************************************
			mDialogBuilder= new AlertDialog.Builder(activityMainApp);
			
			//******************************************************************
			// set the title from the localization text contents
			//******************************************************************
			Resources res = activityMainApp.getResources();
			String strDialogTitle = res.getString(R.string.eula_dialog_title);
			mDialogBuilder.setTitle(strDialogTitle);
			
			// Being cancelable lets the back button reach the cancel listener below, which treats
			// it the same as refusal.
			mDialogBuilder.setCancelable(true);
			
			//******************************************************************
			// add button to accept terms
			//******************************************************************
			String strAcceptButton = res.getString(R.string.eula_button_accept);
			
			//******************************************************************
			// set click handler for accept button
			//******************************************************************
			mDialogBuilder.setPositiveButton(strAcceptButton, 
											new DialogInterface.OnClickListener() {
								                 // Acceptance is stored at once, so the next call
								                 // returns true without showing the dialog.
								                 public void onClick(DialogInterface dialog, int id) {
								                	  mbUserAcceptedTerms = true;
								              		  //******************************************************************
								                	  // if user accepted, store preferences terms accepted so dialog no
								                	  // longer comes up on reboot
								              		  //******************************************************************
								                	  prefs.putBoolean(SETTINGS_AGREEMENT_SET, true);
								                 }
								               });
	
			//******************************************************************
			// get refusal button string
			//******************************************************************
			String strRefuseButton = res.getString(R.string.eula_button_refusal);
	
			//******************************************************************
			// set click handler for refusal button
			//******************************************************************
			
			mDialogBuilder.setNegativeButton(strRefuseButton, 
									new DialogInterface.OnClickListener() {
										// Storing false keeps the dialog coming back, and finish
										// closes only mActivityMainApp.
										public void onClick(DialogInterface dialog, int id) {
							                //******************************************************************
											// if user refused to accept agreeent, then store preferences that will
											// cause the dialog to come up again on reboot
											//******************************************************************	
							               	prefs.putBoolean(SETTINGS_AGREEMENT_SET, false);
										   //******************************************************************
							               // this exits the application
										   //******************************************************************	
							               mActivityMainApp.finish();
										}
								});
	
			//******************************************************************
			// Listen for cancel attempts (use of back button on my phone for example)
			//******************************************************************
			mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						//******************************************************************
						// if user refused to accept agreeent, then store preferences that will
						// cause the dialog to come up again on reboot
						//******************************************************************
						prefs.putBoolean(SETTINGS_AGREEMENT_SET, false);
						//******************************************************************
						// this exits the application
						//******************************************************************
						mActivityMainApp.finish();
					}
			
				}); 
			
			//******************************************************************
			// Load the localized agreement text
			//******************************************************************
			CharSequence charSeq = LocalizedFileReader.LoadLocalizedFile(strEULATextFilename, mActivityMainApp);
			
			//******************************************************************
			// Use the agreement text as the dialog message
			//******************************************************************
			mDialogBuilder.setMessage(charSeq);
			
			//******************************************************************
			// create the dialog, catch exceptions.
			//******************************************************************
			try
			{	
				// show() both creates and displays the dialog. If it fails, the error is logged
				// and the method still returns false.
				mDialog = mDialogBuilder.show();
			}				
			catch(Exception e)
			{
				Log.e(TAG,"Dialog create/show failed.  Exception data: " + e.getMessage());	
			}
		}
		else	// user has already accepted EULA, just return that flag
		{
			// In this branch mbUserAcceptedTerms equals bAlreadyAccepted, so this always returns
			// true.
			return mbUserAcceptedTerms;					
		}	

		// Reached whether the dialog was shown or failed to show.
		return false;	// user has not accepted EULA
	}
}
