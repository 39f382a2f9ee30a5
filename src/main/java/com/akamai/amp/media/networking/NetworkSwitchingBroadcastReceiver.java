/*
 * Turns each connectivity broadcast into exactly one callback call. It asks the
 * ConnectivityManager for the active network and calls onConnect when that network is connected.
 * Otherwise it calls onDisconnect, which includes the case where there is no manager or no active
 * network.
 */
package com.akamai.amp.media.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.akamai.amp.utils.LogManager;

/**
 * Receives the connectivity change broadcast and tells the callback whether the device is now
 * connected or not.
 */
public class NetworkSwitchingBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkSwitchingReceiver";

	private IConnectionSwitchCallback callback;

	public NetworkSwitchingBroadcastReceiver(IConnectionSwitchCallback callback) {
		this.callback = callback;
	}

	/**
	 * Replaces or clears the callback after registration; with null, later broadcasts are only
	 * logged.
	 */
	public void setCallback(IConnectionSwitchCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
		boolean connected = networkInfo != null && networkInfo.isConnected();
		LogManager.log(TAG, "Connectivity changed, connected: " + connected);

		if (callback == null) return;
		if (connected)
			callback.onConnect();
		else
			callback.onDisconnect();
	}
}
