package com.akamai.amp.tracker;

/**
 * Told when a beacon request has finished, with the HTTP response code, or null when the request
 * failed.
 */
public interface OnTaskCompleted {
	void onTaskCompleted(Integer responseCode);
}
