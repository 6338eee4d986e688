/*
 * The phone's ringer vibrate setting (the host's, not the app's; built with the tests only).
 * Robolectric's audio service does not keep it; the phone keeps it per vibrate type, and so does
 * this.
 */
package stubs;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.HashMap;
import java.util.Map;

@Implements(AudioManager.class)
public class RingerVibrate extends ShadowAudioManager {

	private final Map<Integer, Integer> settings = new HashMap<>();

	@Implementation
	protected void setVibrateSetting(int vibrateType, int vibrateSetting) {
		settings.put(vibrateType, vibrateSetting);
	}

	@Implementation
	protected int getVibrateSetting(int vibrateType) {
		return settings.getOrDefault(vibrateType, AudioManager.VIBRATE_SETTING_OFF);
	}
}
