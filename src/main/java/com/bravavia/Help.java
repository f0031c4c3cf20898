/*
 * Shows a help screen with a subscription link, a privacy link, and contact email and phone
 * entries, each wired to another app through an intent. onCreate fills each TextView from an HTML
 * snippet via Html.fromHtml, then sets click listeners that open a browser, an email chooser or a
 * phone call. Back asks for confirmation before finishing, and a failed call start shows an alert
 * instead.
 */
package com.bravavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bravavia.constant.Constant;

public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_help);

		/*****    TextView Help Title   *****/
		TextView help_title_tv = (TextView) findViewById(R.id.help_title_tv);
		help_title_tv.setText(getString(R.string.help));
		
		/*****    TextView Help Page Contents   *****/
		TextView help_text = (TextView) findViewById(R.id.help_text);
		help_text.setVisibility(View.VISIBLE);
		
		String subscription_link = "Subscription Information <br><a href=\"http://www.sample-pager.example/mobile\"> http://www.sample-pager.example/mobile</a>";
		// Html.fromHtml turns the br tag into a line break and the anchor into a URL span under
		// the label, so the address shows as link text on its own line.
		help_text.setText(Html.fromHtml(subscription_link));
		
		TextView privacy_text = (TextView) findViewById(R.id.privacy_text);
		privacy_text.setVisibility(View.VISIBLE);
		String privacy_link = "<a href='mobile.sample-notify.example/privacy'>Privacy Policy</a>";
		privacy_text.setText(Html.fromHtml(privacy_link));
		// The tap opens the absolute http address below through ACTION_VIEW. The anchor in
		// privacy_link only styles the text as a link.
		privacy_text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = "http://mobile.sample-notify.example/privacy";
				Intent i = new Intent(Intent.ACTION_VIEW);
				  i.setData(Uri.parse(url));
				  startActivity(i);
			}
		});
		
		/*****    TextView Email Contact   *****/
		TextView tv_email_contact = (TextView) findViewById(R.id.tv_email_contact);
		tv_email_contact.setVisibility(View.VISIBLE);

		// The anchor has an empty href, so it only gives the address link styling; the click
		// listener below does the work.
		String email_link = "<a href=>" + getString(R.string.contact_email) + "</a>";
		tv_email_contact.setText(Html.fromHtml(email_link));

		tv_email_contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openEmailComposer(
						getString(R.string.contact_email));
			}
		});

		/*****    TextView Phone Number Contact   *****/
		TextView tv_contact_phone = (TextView) findViewById(R.id.tv_contact_phone);
		tv_contact_phone.setVisibility(View.VISIBLE);
		String phone_link = "<a href=>" + getString(R.string.contact_phone_num) + "</a>";
		tv_contact_phone.setText(Html.fromHtml(phone_link));
		
		tv_contact_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call at once rather than opening the dialer; if starting
				// it throws, for example when no app handles the call, the catch logs it and shows
				// the call_not_support alert instead.
				try {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + getString(R.string.contact_phone_num)));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Constant.showAlert(Help.this,getString(R.string.call_not_support));
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The dialog uses the parent activity, the one hosting this screen, as its context; Yes
		// finishes this activity and No only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		 builder.setMessage("Do you want to exit?")
		        .setCancelable(false)
		        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	dialog.dismiss();
		            	finish();
		            }
		        })
		        .setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	 dialog.cancel();
		            }
		        });
		 AlertDialog alertDialog = builder.create();
		 alertDialog.show();
	}
	
	/**
	 * Method to open tab default email compose UI for email intent.
	 * 
	 * @param emailId
	 *            Email id of the recipient.
	 */
	private void openEmailComposer(String emailId) {
		// An empty or null address opens nothing. Otherwise the rfc822 type steers the chooser
		// toward email apps, and the address goes in as a one-element array because EXTRA_EMAIL
		// expects a String array.
		if (!TextUtils.isEmpty(emailId)) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailId });
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					"Read - Incoming Mobile Media");
			startActivity(Intent.createChooser(emailIntent, "Send email"));
		}
	}
}
