/*
 * Sends one HTTP GET off the main thread and hands the response status code back to a listener.
 * doInBackground expects two strings: the URL, and an event name used only in the log line.
 * executeGet opens the connection, reads the status and disconnects in every case, returning null
 * when an exception occurs. onPostExecute then passes that possibly null code to the listener on
 * the UI thread.
 */
package com.akamai.amp.tracker;

import android.os.AsyncTask;

import com.akamai.amp.utils.LogManager;

import java.net.HttpURLConnection;
import java.net.URL;

public class DoGetTask extends AsyncTask<String, Void, Integer> {
	private OnTaskCompleted listener;
	public final static String TAG = DoGetTask.class.getSimpleName();
	private String tag;
	
	public DoGetTask(OnTaskCompleted listener){
		this.listener=listener;
	}
	
	public DoGetTask(String tag, OnTaskCompleted queryListener){
		this.listener=queryListener;
		this.tag =tag;
	}
	@Override
	protected Integer doInBackground(String... urls) {
		// Passing fewer than two strings throws ArrayIndexOutOfBoundsException.
		return executeGet(urls[0], urls[1]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		listener.onTaskCompleted(result);
	}

	// HTTP Get
	public Integer executeGet(String targetURL, String eventType) {
		LogManager.log(getTag(), "Beacon executeGet: event "+
				eventType.toUpperCase() + ", URL: "+ targetURL);
		URL url;
		HttpURLConnection connection = null;
		Integer responseCode=null;
		try {
			// Create connection
			url = new URL(targetURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);

			// getResponseCode sends the request and blocks until the status line arrives.
			responseCode=connection.getResponseCode();

		} catch (Exception e) {
			LogManager.log(getTag(), "Beacon Exception on GET execution: " + e.getLocalizedMessage());

		} finally {

			if (connection != null) {
				connection.disconnect();
			}
		}
		return responseCode;
	}

	private String getTag() {
		return tag != null ? tag : TAG;
	}

}
