/*
 * Shows the bundled privacy policy page and lets the user continue only after ticking the accept
 * box. Ticking enables the Continue button, while unticking disables it and stores the policy as
 * not accepted. Continue stores acceptance, opens the tab home and finishes this screen.
 */
package com.bravavia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.bravavia.constant.Constant;
import com.bravavia.tab.TabHandler;

public class Privacy_Policy extends Activity {
	
	private Button continueBtn;
	private CheckBox accept_checkBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_privacy_policy);
		
		WebView policy_webView = (WebView) findViewById(R.id.policy_webView);
		policy_webView.loadUrl("file:///android_asset/ealertprivacy.html");
		
		continueBtn = (Button) findViewById(R.id.continueBtn);
		// Starts disabled so Continue cannot be pressed before the box is ticked.
		continueBtn.setEnabled(false);
		continueBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Constant.setPrivacyPolicyAccepted(Privacy_Policy.this, true);
				startActivity(new Intent(Privacy_Policy.this, TabHandler.class));
				finish();
			}
		});

		accept_checkBox = (CheckBox) findViewById(R.id.accept_checkBox);

		float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels, rounding to the nearest whole pixel. At density 2.0, 5 dp gives
		// (int) 10.5 = 10 px and 2 dp gives 4 px.
		int fiveDpAsPixels = (int) (5 * scale + 0.5f);
		int twoDpAsPixels = (int) (2 * scale + 0.5f);
		// Shifts the label right by 5 dp and up by 2 dp relative to the box's existing padding.
		accept_checkBox.setPadding(accept_checkBox.getPaddingLeft() + fiveDpAsPixels, accept_checkBox.getPaddingTop() - twoDpAsPixels, accept_checkBox.getPaddingRight(), accept_checkBox.getPaddingBottom());
		accept_checkBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					Constant.print("Privacy_Policy aceept enable selected");
					continueBtn.setEnabled(true);
				} 
				else {
					Constant.print("Privacy_Policy accept disable selected");
					Constant.setPrivacyPolicyAccepted(Privacy_Policy.this, false);
					continueBtn.setEnabled(false);
				}
			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The superclass call restores the box's ticked state, so the check below must come after
		// it.
		super.onRestoreInstanceState(savedInstanceState);
		// The box comes back ticked after a rotation, so Continue follows it.
		continueBtn.setEnabled(accept_checkBox.isChecked());
	}
	
}
