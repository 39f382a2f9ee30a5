package com.akamai.amp.media.exowrapper2;

import java.util.Objects;

/**
 * A class that holds the data needed in order to sideload captions, i.e. data that represents and is
 * used to load a sideloaded captions file such as WebVTT, SRT and so on.
 * 
 * The sideloaded captions file must be standalone file that can be downloaded and parsed independent
 * from any other file.
 */
public class SideloadedCaptionsData {
	/**
	 * All fields are final, so an instance cannot change after construction.
	 */
	private final String subtitleMimeType;
	private final String subtitleUriString;
	private final String subtitleIdentifier;
	private final String subtitleLanguage;
	
	/**
	 * 
	 * @param subtitleMimeType Mime type that indicates the format of the subtitle file.
	 * @param subtitleUriString URI of the subtitle file.
	 */
	public SideloadedCaptionsData( String subtitleMimeType, String subtitleUriString ) {

		//Assertions
		Objects.requireNonNull( subtitleMimeType );
		// Mime type and URI are mandatory. A null for either throws NullPointerException here,
		// before any field is set.
		Objects.requireNonNull( subtitleUriString );
		
		this.subtitleMimeType = subtitleMimeType;
		this.subtitleUriString = subtitleUriString;
		// This constructor always leaves the identifier and language null.
		this.subtitleIdentifier = null;
		this.subtitleLanguage = null;
	}
	
	/**
	 * 
	 * @param subtitleMimeType Mime type that indicates the format of the subtitle file.
	 * @param subtitleUriString URI of the subtitle file.
	 * @param subtitleIdentifier Subtitle ID to identify the track, may be left null.
	 * @param subtitleLanguage Language of the subtitle, may be left null.
	 */
	public SideloadedCaptionsData( String subtitleMimeType, String subtitleUriString, String subtitleIdentifier, String subtitleLanguage ) {
		//Assertions
		Objects.requireNonNull( subtitleMimeType );
		Objects.requireNonNull( subtitleUriString );
		
		this.subtitleMimeType = subtitleMimeType;
		this.subtitleUriString = subtitleUriString;
		// Identifier and language are stored as given and may be null.
		this.subtitleIdentifier = subtitleIdentifier;
		this.subtitleLanguage = subtitleLanguage;
	}

	public String getSubtitleMimeType() {
		return subtitleMimeType;
	}

	public String getSubtitleUriString() {
		return subtitleUriString;
	}

	public String getSubtitleIdentifier() {
		return subtitleIdentifier;
	}

	public String getSubtitleLanguage() {
		return subtitleLanguage;
	}

	@Override
	public String toString() {
		// Null identifier or language prints as "null".
		return subtitleMimeType + ": " + subtitleUriString + " (ID: " + subtitleIdentifier + ", language: " + subtitleLanguage + ")";
	}
}
