/*
 * Shows a poster scaled to fit on a black background. loadPoster downloads the URL's bytes and
 * decodes them into a bitmap on a background thread, then sets the image on the main thread in
 * onPostExecute.
 */
package com.akamai.amp.poster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.akamai.amp.media.hls.httpdownloaders.ByteArrayHttpDownloader;
import com.akamai.amp.utils.LogManager;

/**
 * The poster image shown over the player until playback starts. The image is downloaded off the
 * main thread and shown on it.
 */
public class Poster extends ImageView {

	private static final String TAG = "Poster";

	public Poster(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		setBackgroundColor(Color.BLACK);
	}

	public void loadPoster(String url) {
		// Each call runs its own task, and each task that decodes a bitmap sets it.
		new PosterLoader().execute(url);
	}

	private class PosterLoader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			byte[] data = new ByteArrayHttpDownloader().loadFile(params[0], null, false);
			if (data == null) {
				LogManager.error(TAG, "Could not download the poster " + params[0]);
				return null;
			}
			// BitmapFactory returns null for bytes it cannot decode, so the view stays black.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) setImageBitmap(bitmap);
		}
	}
}
