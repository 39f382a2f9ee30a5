package com.akamai.amp.media.errors;

import com.akamai.amp.media.VideoPlayerView;

/**
 * Report errors that came from video players.
 * The error reporter is not presenting any state,
 * it is only presenting, on request, the last error state in its player.
 */
public class ErrorsFromVideoPlayer implements IErrorsReporter {

	/**
	 * May be null, or replaced later through the setter. Each getter reads whichever view is
	 * current at call time.
	 */
	private VideoPlayerView videoPlayerView;

	public ErrorsFromVideoPlayer( VideoPlayerView videoPlayerView ) {
		this.videoPlayerView = videoPlayerView;
	}

	public void setVideoPlayerView( VideoPlayerView videoPlayerView ) {
		this.videoPlayerView = videoPlayerView;
	}

	@Override
	public int getLastErrorCode() {
		// Without a view, each getter reports the interface's no-error constants instead of
		// throwing.
		return null == videoPlayerView ? NO_ERROR_CODE : videoPlayerView.getLastErrorCode();
	}

	@Override
	public int getLastHttpErrorCode() {
		return null == videoPlayerView ? NO_HTTP_ERROR_CODE : videoPlayerView.getLastHttpErrorCode();
	}

	@Override
	public Exception getLastException() {
		return null == videoPlayerView ? NO_EXCEPTION : videoPlayerView.getLastException() ;
	}
}
