package com.client.SMSAnsweringMachine.UserInterface;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.client.SMSAnsweringMachine.R;

public class DlgAboutBase extends Dialog implements DialogInterface.OnClickListener {

	DlgAboutBase(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window wnd = getWindow();
		// Passing the same flag as both value and mask turns on only blur-behind and leaves the
		// window's other flags as they were.
		wnd.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				 WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		this.setContentView(R.layout.about);
		this.setTitle("About");
		
		TextView textLabel = (TextView)findViewById(R.id.aboutversiontext);
		textLabel.setText(R.string.versionstring);
		
		textLabel = (TextView)findViewById(R.id.aboutappnametext);
		textLabel.setText(R.string.app_name);
		
		
		textLabel = (TextView)findViewById(R.id.aboutcopyrighttext);
		textLabel.setText(R.string.copyrightstring);
		
		// The OK button's own listener is needed because the dialog's onClick below only runs for
		// dialog-interface buttons, not for views in the custom layout.
		Button okButton = (Button)findViewById(R.id.aboutok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}	
		});	 
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dismiss();
	}

}
