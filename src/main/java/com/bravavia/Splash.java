/*
 * Shows the splash layout for three seconds, then moves on and finishes itself. If the privacy
 * policy has been accepted, it records that the splash was passed and opens the tabbed main
 * screen; otherwise it opens the privacy policy screen. The delayed message is cancelled in onStop
 * and posted again in onRestart.
 */
package com.bravavia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.bravavia.constant.Constant;
import com.bravavia.tab.TabHandler;

/**
 * Shows the application's starting screen.
 */
@SuppressLint("HandlerLeak")
public class Splash extends Activity {
	
	private final int SPLASH_TIME = 3000; 
	private final int STOP_SPLASH = 1;
	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.splash);
		splashHandler.sendEmptyMessageDelayed(STOP_SPLASH, SPLASH_TIME);
		
	}
	
	private Handler splashHandler = new Handler(){
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case STOP_SPLASH :
				
				Constant.print("Splash isPrivacyPolicyAccepted: "+Constant.isPrivacyPolicyAccepted(Splash.this));
				
				// The sender ID is stored on every launch, before either next screen starts.
				Constant.setSenderIdPref(Splash.this);

				if(Constant.isPrivacyPolicyAccepted(Splash.this)){
					Constant.setSplashLaunchPref(true, Splash.this);
					startActivity(new Intent(Splash.this, TabHandler.class));
				}
				else{
					startActivity(new Intent(Splash.this, Privacy_Policy.class));					
				}
				
				// Finishing removes the splash from the back stack, so back from the next screen
				// does not return to it.
				finish();
				break;
			}
		}
	};	
	

	@Override
	protected void onStop() {
		super.onStop();		
		// A user who leaves during the splash is not pulled back: the wait starts again on return.
		splashHandler.removeMessages(STOP_SPLASH);
	}	

	@Override
	protected void onRestart() {
		super.onRestart();
		splashHandler.sendEmptyMessageDelayed(STOP_SPLASH, SPLASH_TIME);
	}

}
