package com.tordera.taxi;

import android.app.Activity;
import android.os.Bundle;

public class CurrentOrderActivity extends Activity {
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only inflates the speedometer layout; nothing else is set up here.
		setContentView(R.layout.speedometer);
	}
}
