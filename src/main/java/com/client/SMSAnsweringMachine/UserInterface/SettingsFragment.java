/*
 * Shows the settings tab: checkboxes and two spinners read their starting state from
 * PersistentSettings and write each change back to it. A SharedPreferences change listener,
 * registered in onCreateView, turns some of those stored changes into device effects: silencing
 * the ringer, muting notification sound, and rewriting the silence and auto-respond values when
 * the no-reply time changes. The widgets only write preferences, and the audio side effects follow
 * through that listener. The view also loads a banner ad and has a button that opens a market
 * search.
 */
package com.client.SMSAnsweringMachine.UserInterface;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.client.SMSAnsweringMachine.Constants;
import com.client.SMSAnsweringMachine.PersistentSettings;
import com.client.SMSAnsweringMachine.R;
import com.client.SMSAnsweringMachine.SendMessageService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingsFragment 
	extends TabFragmentBase
{
	/**
	 * The fragment argument representing the section number for a
	 * fragment.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";

	private  Activity mParent;
	private PersistentSettings mSettings;

    /**
     * Held in a field because SharedPreferences keeps only weak references to registered
     * listeners, so an anonymous listener could be collected and stop firing. Each key check below
     * is independent, and one change event runs at most the branch for its key.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsChanged = new SharedPreferences.OnSharedPreferenceChangeListener() 
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    		if (Constants.KEY_SILENCE_PHONE.equals(key))
    		{
    			// Turning silence off restores the vibrate-in-silent and ringer vibrate values saved
    			// when silence was turned on, then puts the ringer back to normal.
    			if (!PersistentSettings.getInstance(mParent).getSilencePhone())
    			{
    				AudioManager am = (AudioManager) mParent.getSystemService(Context.AUDIO_SERVICE);
    				int userSetting = PersistentSettings.getInstance(mParent).getIntValue("user_vibrate_setting");
    				Settings.System.putInt(mParent.getContentResolver(), Settings.System.VIBRATE_IN_SILENT, userSetting);
    				am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, PersistentSettings.getInstance(mParent).getIntValue("user_ringer_vibrate_setting"));
    				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    			}
    			else
    			{
    				boolean vibeInSilent = false, vibeInRing = false;
    				AudioManager am = (AudioManager) mParent.getSystemService(Context.AUDIO_SERVICE);
    				// The user's current values must be saved before the writes below overwrite
    				// them, or turning silence off would restore the silenced values. Because
    				// vibeInSilent is false, the read falls back to 0 when the system has no value
    				// stored.
    				int userVibrateSetting = Settings.System.getInt(mParent.getContentResolver(), Settings.System.VIBRATE_IN_SILENT, vibeInSilent ? 1 : 0);
    				int callsVibrateSetting = vibeInRing ? 1 : 0;
    				PersistentSettings.getInstance(mParent).setIntValue("user_vibrate_setting", userVibrateSetting);
    				PersistentSettings.getInstance(mParent).setIntValue("user_ringer_vibrate_setting", am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
    				Settings.System.putInt(mParent.getContentResolver(), Settings.System.VIBRATE_IN_SILENT, vibeInSilent ? 1 : 0);
    				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    				// callsVibrateSetting is 0 here, the value for vibrate off, so silenced calls
    				// neither ring nor vibrate.
    				am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, callsVibrateSetting);
    			}
    		}
    		
    		if (Constants.KEY_SILENCE_TEXT.equals(key))
    		{
    			if (!PersistentSettings.getInstance(mParent).getSilenceText())
    			{
    				AudioManager am = (AudioManager) mParent.getSystemService(Context.AUDIO_SERVICE);
    				// Unmuting sets the notification stream to its maximum volume rather than to
    				// any earlier level; the 0 flags show no volume UI and play no sound.
    				int streamVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    				am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, streamVolume, 0);
    			}
    			else
    			{
    				((AudioManager) mParent.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
    			}
    		}
    		
    		// Reached when the no-reply spinner below stores a new value. It reads both silence
    		// flags and the auto-respond state and writes the same values back.
    		if (Constants.KEY_REPLY_NO_REPLY_TIME.equals(key))
    		{
	    		// Re-store the silence settings and auto respond state.
		    	boolean silenceText = mSettings.getBooleanValue("silence_text");
		    	boolean silenceCall = mSettings.getBooleanValue("silence_phone");
		    	
		    	PersistentSettings.AutoRespondStates respondToCall = PersistentSettings.getAutoRespondState();
		    	
		    	mSettings.putBoolean("silence_phone", silenceCall);
				mSettings.putBoolean("silence_text", silenceText);
				mSettings.setStringValue(PersistentSettings.AUTO_RESPOND_STATE, respondToCall.toString());
    		}
        }
    };

    /**
     * Returns the inherited mTitle unchanged, as the base class does.
     */
    @Override
    public String getTitle()
    {
    	return mTitle;
    }
    
	@Override
	public int getTitleStringId()
	{
		// Resource id of the menu_settings string used as this tab's title.
		return R.string.menu_settings;
	}
	
	@Override
	public int getIconResourceId()
	{
		return android.R.drawable.ic_menu_preferences;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		mParent = getActivity();
		mSettings = PersistentSettings.getInstance(mParent);
    	mSettings.getSharedPrefs().registerOnSharedPreferenceChangeListener(mSharedPrefsChanged);
    	
    	{
			CheckBox silencePhoneRingCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_silence_phone_ring);
			// Each checkbox gets its stored value before its listener is attached, so the initial
			// setChecked does not write the value straight back. A missing value starts this box
			// unchecked.
			silencePhoneRingCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).getBooleanValue(Constants.KEY_SILENCE_PHONE, false));
			silencePhoneRingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Writing KEY_SILENCE_PHONE fires mSharedPrefsChanged, which changes the
					// ringer and vibrate settings.
					PersistentSettings.getInstance(getActivity()).putBoolean(Constants.KEY_SILENCE_PHONE, isChecked);
				}
			});
    	}
    	
	   	{
    		CheckBox showAutoReplyTextCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_show_autoreply_text);
    		// Defaults to true, so with no stored value this box starts checked.
    		showAutoReplyTextCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).getBooleanValue(Constants.KEY_SHOW_AUTO_REPLY_TEXT, true));
    		showAutoReplyTextCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    		{
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    			{
    				PersistentSettings.getInstance(getActivity()).putBoolean(Constants.KEY_SHOW_AUTO_REPLY_TEXT, isChecked);
    			}
    		});
    	}

		{
			CheckBox silenceTextRingCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_silence_text_ring);
			silenceTextRingCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).getBooleanValue(Constants.KEY_SILENCE_TEXT, false));
			silenceTextRingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Fires the KEY_SILENCE_TEXT branch of mSharedPrefsChanged, which mutes or
					// unmutes the notification stream.
					PersistentSettings.getInstance(getActivity()).putBoolean(Constants.KEY_SILENCE_TEXT, isChecked);
				}
			});
		}
		
		{
			CheckBox showNotifications = (CheckBox)rootView.findViewById(R.id.checkbox_show_notifications);
			showNotifications.setChecked(PersistentSettings.getInstance(getActivity()).getBooleanValue(Constants.SETTINGS_SHOW_NOTIFICATIONS, true));
			showNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					PersistentSettings.getInstance(getActivity()).putBoolean(Constants.SETTINGS_SHOW_NOTIFICATIONS, isChecked);
					if (!isChecked)
					{
						NotificationManager nm = (NotificationManager) mParent
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// Unchecking also removes any notification already posted under
						// SendMessageService.mUUID, so none stays on screen after notifications
						// are turned off.
						nm.cancel(SendMessageService.mUUID);
					}
				}
			});
		}
		
    	{
			// This is the spinner used to choose the delay before a reply is sent
	    	final Spinner replySendDelay = (Spinner)rootView.findViewById(R.id.spinner_replay_send_delay);
	    	final String[] replySendDelayValues = getResources().getStringArray(R.array.auto_respond_send_delay_list_values);

	    	// Set the spinner selection to the user's setting.
	    	String currentVal 	= PersistentSettings.getInstance(getActivity()).getStringValue(Constants.KEY_REPLY_SEND_DELAY_TIME);
	    	// Index 0 is the fallback when the stored value is absent or not in the list. The loop
	    	// keeps the last match, so a stored value equal to the third entry starts the spinner
	    	// at index 2.
	    	int selectedIndex = 0;
	    	for (int index = 0; index < replySendDelayValues.length; index++)
	    	{
	    		if (replySendDelayValues[index].equals(currentVal)) selectedIndex = index;
	    	}
	    	
	    	replySendDelay.setSelection(selectedIndex);
	    	
	    	// Attached after setSelection. A Spinner can still report its initial selection once
	    	// laid out, which stores the value already saved or, after a fallback, the first
	    	// entry.
	    	replySendDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// position indexes the values array, so the spinner's entries must line up
					// with it one for one and be no more numerous.
					String value = replySendDelayValues[position];
					PersistentSettings.getInstance(getActivity()).setStringValue(Constants.KEY_REPLY_SEND_DELAY_TIME, value);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});		
		}

    	// This part sets the list controlling the amount of time before the device will respond to the same caller.
    	{
			// This is the spinner used to determine the amount of time before replying to the same contact again
	    	final Spinner timeBeforeNextResponse = (Spinner)rootView.findViewById(R.id.spinner_delay_before_reply_to_contact);
	    	final String   noReplyTimeValues[] = getResources().getStringArray(R.array.auto_respond_delay_list_values);

	    	// Set the spinner selection to the user's setting.
	    	String currentVal 	= PersistentSettings.getInstance(getActivity()).getStringValue(Constants.KEY_REPLY_NO_REPLY_TIME);
	    	// Same matching as the delay spinner: fallback to index 0, and the last match wins.
	    	int selectedIndex = 0;
	    	for (int index = 0; index < noReplyTimeValues.length; index++)
	    	{
	    		if (noReplyTimeValues[index].equals(currentVal)) selectedIndex = index;
	    	}
	    	
	    	timeBeforeNextResponse.setSelection(selectedIndex);
	    	
	    	timeBeforeNextResponse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					String value = noReplyTimeValues[position];
					// Storing this key runs the KEY_REPLY_NO_REPLY_TIME branch of
					// mSharedPrefsChanged.
					PersistentSettings.getInstance(getActivity()).setStringValue(Constants.KEY_REPLY_NO_REPLY_TIME, value);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});		
		}
		
		{
			loadAdView(rootView);
			Button showOtherApps = (Button)rootView.findViewById(R.id.button_show_other_apps);
			showOtherApps.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
				    // Opens a market search for the publisher through ACTION_VIEW on an http URI,
				    // so a browser can take it when no market app does.
				    String MARKET_URI  = "http://market.android.com/search?q=pub:\"Example Publisher\""; 
					Uri marketUri = Uri.parse( MARKET_URI );
					Intent marketIntent = new Intent( Intent.ACTION_VIEW, marketUri );
					getActivity().startActivity( marketIntent );
				}
			});
		}

		return rootView;
	}
	
	public void loadAdView(View parentView)
	{
		// Builds a default request with no targeting and loads it into the AdView found by id
		// adLayout, which the layout must contain.
		AdView mAdView = (AdView)parentView.findViewById(R.id.adLayout);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
}
