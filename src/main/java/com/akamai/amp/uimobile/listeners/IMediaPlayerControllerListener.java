/*
 * Declares a callback for reporting player control actions, each identified by one of the integer
 * codes below.
 */
package com.akamai.amp.uimobile.listeners;

public interface IMediaPlayerControllerListener {
	int MEDIAPLAYERCONTROLLER_BUTTON_PLAY = 0;
	int MEDIAPLAYERCONTROLLER_BUTTON_PAUSE = 1;
	int MEDIAPLAYERCONTROLLER_BUTTON_SEEK = 2;
	int MEDIAPLAYERCONTROLLER_BUTTON_FULLSCREEN = 3;
	int MEDIAPLAYERCONTROLLER_CAPTIONS_ON = 4;
	int MEDIAPLAYERCONTROLLER_CAPTIONS_OFF = 5;
	int MEDIAPLAYERCONTROLLER_BUTTON_MUTE = 6;

	/**
	 * buttonNum carries one of the codes above, including the caption on and off codes.
	 */
	void onButtonClicked(int buttonNum);
}
