package com.bravavia.tab;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.bravavia.Help;
import com.bravavia.Home;
import com.bravavia.R;
import com.bravavia.Setting;
import com.bravavia.ShareMedia;

/*
 * This class loads the tabs and set their corrosponding intents.
 */
public class TabHandler extends TabActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.tabhandler);	
		setTabs();
	}
	
	// Method to set tab with icon and set the intent when the particular tab is selected.
	private void setTabs() {
		TabHost tabHost = getTabHost();
		TabHost.TabSpec tabSpecSubs;
		TabHost.TabSpec tabSpecSetting;
		TabHost.TabSpec tabSpecAbout;
		TabHost.TabSpec tabSpecShareMedia;
		
		// Set Subscription Tab
		tabSpecSubs = tabHost.newTabSpec("my_subscription");
		// The label is empty, so each tab shows only its icon; the selector drawable switches the
		// icon by tab state.
		tabSpecSubs.setIndicator("", getResources().getDrawable(R.drawable.tab_subscription_selector));
		Intent intentSubscription = new Intent().setClass(this, Home.class);
		intentSubscription.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabSpecSubs.setContent(intentSubscription);
		
		
		// Setting Tab
		tabSpecSetting = tabHost.newTabSpec("settings");			
		tabSpecSetting.setIndicator("", getResources().getDrawable(R.drawable.tab_setting_selector));
		Intent intentSetting = new Intent().setClass(this, Setting.class);
		intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabSpecSetting.setContent(intentSetting);
		
		
		// About Tab
		tabSpecAbout = tabHost.newTabSpec("about");
		tabSpecAbout.setIndicator("", getResources().getDrawable(R.drawable.tab_about_selector));
		Intent intentAbout = new Intent().setClass(this, Help.class);
		intentAbout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabSpecAbout.setContent(intentAbout);
		
		// Share Media
		tabSpecShareMedia = tabHost.newTabSpec("share_media");
		tabSpecShareMedia.setIndicator("", getResources().getDrawable(R.drawable.tab_media_selector));
		Intent intentShareMedia = new Intent().setClass(this, ShareMedia.class);
		intentShareMedia.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabSpecShareMedia.setContent(intentShareMedia);
			
		// Adding all TabSpec to TabHost
		tabHost.addTab(tabSpecSubs); // Adding subscription tab		
		tabHost.addTab(tabSpecSetting); // Adding setting tab
		tabHost.addTab(tabSpecAbout); // Adding about tab
		tabHost.addTab(tabSpecShareMedia); //Adding share tab
		
		tabHost.setCurrentTab(0);
		
	}
	
	/**
	 * Replaces the default back action, which would finish at once, with a confirmation dialog.
	 */
	public void onBackPressed() {
		// TabHandler is the tabs' parent and has none of its own, so the dialog is built on it.
		AlertDialog.Builder builder = new AlertDialog.Builder(TabHandler.this);
		builder.setMessage("Do you want to exit?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		        	   TabHandler.this.finish();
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
}
