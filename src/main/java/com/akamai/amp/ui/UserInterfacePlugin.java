package com.akamai.amp.ui;

import android.view.View;

import com.akamai.amp.cast.ICastEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;

/**
 * On-screen controls an app lays over a VideoPlayerContainer.
 */
public interface UserInterfacePlugin
{
	/**
	 * Attaches the controls to the container's current player; call it once the player exists
	 * (VideoPlayerContainerCallback.onVideoPlayerCreated) and again for each new player.
	 */
	public void setVideoPlayerContainer(VideoPlayerContainer container);

	public void setChromecastButton(View castButton);

	/**
	 * View.VISIBLE shows the controls; any other value hides them.
	 */
	public void setControlsVisibility(int visibility);

	/**
	 * Replaces the controls' own play/pause handling.
	 */
	public void setPlayButtonClickListener(View.OnClickListener onClickListener);

	public View getView();

	public ICastEventsListener getCastEventsListener();
}
