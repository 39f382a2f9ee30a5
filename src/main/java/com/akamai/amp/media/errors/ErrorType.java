package com.akamai.amp.media.errors;

import com.akamai.amp.media.VideoPlayerView;

import java.util.HashMap;
import java.util.Map;

public enum ErrorType {

	TYPE_SOURCE, // An error occurred loading data from a MediaSource.
	TYPE_RENDERER, // An error occurred in a Renderer.
	TYPE_UNEXPECTED, // An unexpected RuntimeException was thrown.
	VIDEO_PLAYER_CONTAINER_ERROR,
	UNKNOWN, //not a valid error type;
	MAX_CONNECTION_ATTEMPTS_REACHED;

	private final static Map<Integer, ErrorType> OLD_TO_NEW_EVENTS = new HashMap<Integer, ErrorType>() {{
		put( 0, TYPE_SOURCE );
		put( 1, TYPE_RENDERER );
		put( 2, TYPE_UNEXPECTED );
	}};


	/**
	 * Maps player codes 7, 8 and 9 to TYPE_SOURCE, TYPE_RENDERER and TYPE_UNEXPECTED. Any other
	 * code gives UNKNOWN. The remaining constants are never returned from here.
	 */
	public static ErrorType fromPlayerCode(int playerCode) {
		// Player error codes start at 7 for TYPE_SOURCE
		int errCode = playerCode - VideoPlayerView.EXO2_ERROR_BASE;
		if( OLD_TO_NEW_EVENTS.containsKey( errCode ) ) {
			return OLD_TO_NEW_EVENTS.get( errCode );
		}

		return UNKNOWN;
	}
}
