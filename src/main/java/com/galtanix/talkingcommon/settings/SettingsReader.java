/*
 * Reads the user's settings from the app's default SharedPreferences, one static method per
 * setting, each falling back to a fixed default when the key is absent. No state is kept, so every
 * call fetches the preferences again and sees the latest saved values.
 */
package com.galtanix.talkingcommon.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Helper class to read application settings from SharedPreferences.
 */
public class SettingsReader {
	
	public static int getColor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("color", 0xFFFF0000);
	}
	
	public static int getEffect(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("effect", 0);
	}
	
	public static int getSensitivityLevel(Context context) {
		// Maps "high" to 50, "low" to 66 and anything else, including the default "medium", to 58;
		// AudioLoopThread compares this with the percentage of loud samples, so "high" starts
		// recording on the least sound.
		String sensitivityMode = PreferenceManager.getDefaultSharedPreferences(context).getString("sensitivity_level", "medium");
		return (sensitivityMode.equals("high")) ? 50 : (sensitivityMode.equals("low") ? 66 : 58);
	}
			
	public static boolean isAutoStartRecording(Context context) {
		// Only the exact string "auto" returns true; any other stored value counts as manual.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("start_recording_method", "manual").equals("auto");
	}
	
	public static boolean isDashedLine(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dashed_line", true); 
	}
	
	/**
	 * AudioLoopThread uses this to pick its quiet delay before it stops recording: 3000 ms when
	 * true, 750 ms otherwise.
	 */
	public static boolean isRecordLonger(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("record_longer", false);
	}
	
	public static boolean isSoundEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound", true);
	}
	
	public static boolean isSwipeIndicator(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("swipe_indicator", true);
	}
}
