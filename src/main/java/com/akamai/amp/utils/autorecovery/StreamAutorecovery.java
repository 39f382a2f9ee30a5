/*
 * Re-prepares the stream at url when the player keeps rebuffering for msToBuffer milliseconds. It
 * registers as a container callback and, for each view the container reports, listens to that
 * view's player. A start of rebuffering arms one delayed recovery; an end of rebuffering, a start
 * or the app's destroy event cancels it.
 */
package com.akamai.amp.utils.autorecovery;

import android.os.Handler;
import android.os.Looper;

import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.utils.LogManager;

/**
 * Prepares the stream at url again when the player stays rebuffering for longer than
 * msToBuffer. It follows every view the container creates from then on.
 */
public class StreamAutorecovery implements VideoPlayerContainer.VideoPlayerContainerCallback, IPlayerEventsListener {

	private static final String TAG = "StreamAutorecovery";

	private final VideoPlayerContainer container;
	private final String url;
	private final long msToBuffer;
	/**
	 * Bound to the main looper, so the recovery runs on the main thread whatever thread posts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable recovery = new Runnable() {
		@Override
		public void run() {
			LogManager.log(TAG, "Rebuffering lasted more than " + msToBuffer + " ms, preparing " + url + " again");
			container.prepareResource(url);
		}
	};

	public StreamAutorecovery(VideoPlayerContainer container, String url, long msToBuffer) {
		this.container = container;
		this.url = url;
		this.msToBuffer = msToBuffer;
		container.addVideoPlayerContainerCallback(this);
		// Covers a view that was created before this object registered with the container.
		if (container.isVideoPlayerViewAvailable()) onVideoPlayerCreated();
	}

	@Override
	public void onVideoPlayerCreated() {
		// Drops a countdown armed by the previous player.
		handler.removeCallbacks(recovery);
		container.getVideoPlayer().addEventsListener(this);
	}

	@Override
	public void onResourceReady(MediaResource mediaResource) {
	}

	@Override
	public void onResourceError(ErrorType errorType, Exception innerException) {
	}

	@Override
	public boolean onPlayerEvent(int code) {
		if (code == PLAYER_EVENT_TYPE_START_REBUFFERING) {
			// Removing first keeps a single pending recovery: with msToBuffer 5000, starts of
			// rebuffering at 0 s and at 3 s fire the recovery at 8 s, not at 5 s.
			handler.removeCallbacks(recovery);
			handler.postDelayed(recovery, msToBuffer);
		} else if (code == PLAYER_EVENT_TYPE_END_REBUFFERING || code == PLAYER_EVENT_TYPE_STARTED
				|| code == PLAYER_EVENT_APP_ON_DESTROY) {
			handler.removeCallbacks(recovery);
		}
		return false;
	}

	@Override
	public boolean onPlayerExtendedEvent(int code, int value1, int value2) {
		return false;
	}
}
