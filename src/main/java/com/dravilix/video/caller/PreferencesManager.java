/*
 * Reads and writes two boolean flags in one private shared-preferences file, each read returning a
 * fixed default when its key was never written.
 */
package com.dravilix.video.caller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
	private static final String PREF_NAME = "pref";
	
	public static void setDefaultVideo(Context context,boolean isChecked) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("default", isChecked);
		// commit writes synchronously, so the value has been saved by the time the method returns.
		editor.commit();
	}
	
	public static Boolean isDefaultVideoSet(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME,
				Activity.MODE_PRIVATE);
		return sp.getBoolean("default",false);
	}
	public static void setPlayDefaultRingtone(Context context,boolean isChecked) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("audio", isChecked);
		editor.commit();
	}
	
	public static Boolean isDefaultRingtoneSet(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME,
				Activity.MODE_PRIVATE);
		// Unlike the "default" flag, this one reads as true until it is set.
		return sp.getBoolean("audio",true);
	}
}
