package com.akamai.amp.tracker;

import android.content.Context;
import android.os.Build;

import com.akamai.amp.config.Config;
import com.akamai.amp.utils.LogManager;

/**
 * Sends the player's events, with the license data, to the beacon url of the config's media
 * analytics data. Without a beacon url nothing is sent.
 */
public class AMPTracker {
	private static final String TAG = "AMPTracker";

	private AkamaiMetaData metaData;

	public AMPTracker(Context context) {
		metaData = new AkamaiMetaData("Android", Build.VERSION.RELEASE, Build.MODEL, null);
	}

	public void setLicenseData(String license, String packageName, long daysUntilExpiration) {
		metaData.setLicenseData(license, packageName, daysUntilExpiration);
	}

	public void trackEvent(AkamaiEvent event) {
		String beaconUrl = Config.getConfig().mediaAnalyticsData.getMediaAnalyticsBeacon();
		if (beaconUrl == null || beaconUrl.length() == 0) {
			return;
		}
		metaData.setEvent(event);
		String separator = beaconUrl.indexOf('?') < 0 ? "?" : "&";
		new DoGetTask(TAG, new OnTaskCompleted() {
			@Override
			public void onTaskCompleted(Integer responseCode) {
				LogManager.log(TAG, "Beacon sent, response code: " + responseCode);
			}
		}).execute(beaconUrl + separator + metaData.toQueryString(), metaData.getEventType());
	}
}
