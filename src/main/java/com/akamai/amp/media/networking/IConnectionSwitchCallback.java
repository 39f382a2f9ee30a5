package com.akamai.amp.media.networking;

/**
 * Told when the device gets or loses its network connection.
 */
public interface IConnectionSwitchCallback {

	void onConnect();

	void onDisconnect();
}
