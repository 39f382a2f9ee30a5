/*
 * Checked exception carrying a description, a reason code (the class defines 0 and 1 as reason
 * constants) and the index of the bitrate that failed.
 */
package com.akamai.amp.media.exceptions;

public class BitrateNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L; 
	
	private int mReason;
	public static final int REASON_VIDEO_PROFILE_NOT_SUPPORTED = 0;
	public static final int REASON_VIDEO_RESOLUTION_HIGHER_THAN_SCREEN = 1;
		
	private int mFailedBitrateIndex;
	
	/**
	 * Neither reason nor index is checked, so any int is stored as given.
	 */
	public BitrateNotSupportedException( String description, int reason, int iFailedBitrateIndex) {
		super( description );
		
		mFailedBitrateIndex = iFailedBitrateIndex;
		mReason = reason;
	}
	
	public int getFailedBitrateIndex() {
		return mFailedBitrateIndex;
	}
	
	public int getReason() {
		return mReason;
	}
	
}
