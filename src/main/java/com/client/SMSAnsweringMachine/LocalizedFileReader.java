package com.client.SMSAnsweringMachine;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Reads a text file from the assets in the device's language.
 */
public class LocalizedFileReader {

	/**
	 * Reads the asset fileName_<language>, or fileName when there is none for the language.
	 */
	public static CharSequence LoadLocalizedFile(String fileName, Context context) {
		StringBuilder text = new StringBuilder();
		try {
			InputStream in;
			try {
				in = context.getAssets().open(fileName + "_" + Locale.getDefault().getLanguage());
			} catch (IOException e) {
				in = context.getAssets().open(fileName);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				text.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			Log.e("LocalizedFileReader", "Cannot read " + fileName, e);
		}
		return text;
	}
}
