/*
 * Downloads a feed from a URL on a background thread, parses its JSON into a MediaResource and
 * hands the result to a listener on the main thread. doInBackground fetches and parses, then
 * onPostExecute logs and notifies. A null listener means the result is only logged.
 */
package com.akamai.amp.media.elements;

import android.os.AsyncTask;

import com.akamai.amp.media.hls.httpdownloaders.StringHttpDownloader;
import com.akamai.amp.parser.feed.FeedParser;
import com.akamai.amp.utils.LogManager;

public class AMPFeedLoader extends AsyncTask<String, Void, MediaResource> {

	public interface AMPFeedLoaderListener {
		public void feedLoaded(MediaResource mediaResource);
	}

	private static final String TAG = "Android SDK - AMP Feed Loader";

	private AMPFeedLoaderListener mListener;

	public AMPFeedLoader( AMPFeedLoaderListener listener ) {
		mListener = listener;
	}

	@Override
	protected MediaResource doInBackground(String... params) {

		// Only the first argument given to execute is used, and calling execute with no arguments
		// throws here.
		String url = params[0];
		LogManager.log( TAG, "Loading feed url: " + url );

		StringHttpDownloader httpDownload = new StringHttpDownloader();

		String jsonFeed = httpDownload.loadFile( url, null, false );

		MediaResource mediaRes = new MediaResource();

		// When the download returns null, an empty MediaResource is still returned, so the
		// listener receives one with a null URL and title.
		if( jsonFeed != null ) {
			LogManager.log( TAG, "Parsing json feed" );

			FeedParser feedParser = new FeedParser();
			feedParser.loadFeedFromString( jsonFeed, mediaRes );
		}

		return mediaRes;
	}

	@Override
	protected void onPostExecute(MediaResource mediaResource) {

		LogManager.log( TAG, "Raising feed url was downloaded" );
		if ( mediaResource != null)
		{
			LogManager.log(TAG, "Url to open: " + mediaResource.getUrl() + ", Title: " + mediaResource.getTitle() );
		}

		if( null != mListener) {
			mListener.feedLoaded( mediaResource );
		}

		super.onPostExecute( mediaResource );
	}
}
