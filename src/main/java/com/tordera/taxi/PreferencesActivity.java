package com.tordera.taxi;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// server_name is read when TaxiService and the application start; the ringtone is picked
		// up by the running service's preference listener.
		addPreferencesFromResource(R.xml.preferences);
	}
}
