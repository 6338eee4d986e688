/*
 * Extends the base about dialog with one extra button, R.id.donate, which opens a store search
 * page in whatever app handles a view intent. The layout, the texts and the OK button all come
 * from the base class's onCreate.
 */
package com.client.SMSAnsweringMachine.UserInterface;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.client.SMSAnsweringMachine.R;

/**
 * The about dialog just add donate functionality to the
 * about dialog.
 */
public class DlgAbout extends DlgAboutBase implements DialogInterface.OnClickListener {

	public DlgAbout(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// The base call must run first because it sets the about layout; before that, the donate
		// button could not be found.
		super.onCreate(savedInstanceState);
		
		// *****************************************************
		// Add the donate button.  
		// *****************************************************
		Button donateButton = (Button)findViewById(R.id.donate);
		donateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				final String MARKET_URI = "http://market.android.com/search?q=pub:\"Example Publisher\"";
				
				Uri marketUri = Uri.parse(MARKET_URI);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				getContext().startActivity(marketIntent);
			}	
		});
	}

}
