/*
 * Shows a title-less credit screen with two tappable web links. Each link view gets its text from
 * parsed HTML anchor markup and then a link movement method; without that method the anchor would
 * look like a link but ignore taps.
 */
package com.bravavia;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

public class About extends Activity {

	private TextView mobile_pundit_link;
	private TextView mis_link;
	private TextView	mobile_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws if a window feature is requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		mobile_pundit_link=(TextView)findViewById(R.id.mobile_pundit_link);
		mis_link=(TextView)findViewById(R.id.mis_link);
		mobile_text=(TextView)findViewById(R.id.mobile_text);
		
		mobile_text.setText("Programming & Development by:");
		
		mobile_pundit_link.setText(Html.fromHtml( "<a href='http://www.developer.example'>www.developer.example</a>"));
		mobile_pundit_link.setMovementMethod(LinkMovementMethod.getInstance());
		
		mis_link.setText(Html.fromHtml( "<a href='http://www.publisher.example'>www.publisher.example</a>"));
		mis_link.setMovementMethod(LinkMovementMethod.getInstance());
		
	}

}
