package com.bravavia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user pick an agency's alert sound. The RingtonePreference keeps the pick under
 * "ringtone" in the default shared preferences, where Setting reads it when this screen closes.
 */
public class RingtonePrefence extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ringtone_preference);
	}
}
