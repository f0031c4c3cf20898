package com.bravavia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class AllNotification extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_notification);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.all_notification, menu);
		// Returning true shows the inflated menu; false would keep it hidden.
		return true;
	}

}
