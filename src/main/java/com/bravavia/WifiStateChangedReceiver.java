/*
 * Reacts to Wi-Fi state broadcasts: when Wi-Fi is disabling or disabled, it sets the system Wi-Fi
 * sleep policy to never; the other states are only logged or ignored.
 */
package com.bravavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.bravavia.constant.Constant;

public class WifiStateChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the state extra counts as unknown and does nothing.
		final int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_UNKNOWN);
        switch(wifi_state) {
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
            	Constant.print("WifiStateChangedReceiver WIFI_STATE_DISABLING");
            	try{
            		// Any exception from the settings write, such as a denied permission, is only
            		// logged, so the receiver carries on.
            		Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
            	}catch (Exception e) {
					e.printStackTrace();
				}
                break;

            case WifiManager.WIFI_STATE_ENABLING:
            	Constant.print("WifiStateChangedReceiver WIFI_STATE_ENABLING");
                break;
            case WifiManager.WIFI_STATE_ENABLED:
            	Constant.print("WifiStateChangedReceiver WIFI_STATE_ENABLED");
                break;

            case WifiManager.WIFI_STATE_UNKNOWN:
                break;
        }

	}

}
