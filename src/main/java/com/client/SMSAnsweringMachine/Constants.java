/*
 * Key names under which values are kept in PersistentSettings' SharedPreferences; its constructor
 * seeds three of them on a new install.
 */
package com.client.SMSAnsweringMachine;

/**
 * Preference keys shared by the settings screen and the services.
 */
public class Constants {
	public static final String KEY_SHOW_AUTO_REPLY_TEXT		= "show_auto_reply_text";
	public static final String KEY_REPLY_NO_REPLY_TIME		= "reply_no_reply_time";
	public static final String KEY_REPLY_SEND_DELAY_TIME	= "reply_send_delay_time";
	public static final String SETTINGS_SHOW_NOTIFICATIONS	= "settings_show_notifications";
	/**
	 * Both silence keys hold booleans read through getSilenceText and getSilencePhone, and an
	 * unset key reads false.
	 */
	public static final String KEY_SILENCE_TEXT				= "silence_text";
	public static final String KEY_SILENCE_PHONE			= "silence_phone";
}
