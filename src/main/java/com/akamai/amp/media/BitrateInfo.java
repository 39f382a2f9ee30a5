/*
 * Tracks one variant's bitrate, whether it is audio only, and a reliability counter from 0 to 4
 * that increaseReliability raises and switchRequested spends before allowing a switch.
 */
package com.akamai.amp.media;

import android.util.Log;

class BitrateInfo {
	private int mBitrate;
	private int mCurrentReliability = 0;
	private final int mMaxReliability = 4;
	private boolean mIsAudioOnly;
	private final String TAG = "BitrateInfo";

	public BitrateInfo(int bitrate, boolean audioOnly) {
		mBitrate = bitrate;
		mIsAudioOnly = audioOnly;
	}

	public int getBitrate() {
		return mBitrate;
	}

	public boolean isAudioOnly() {
		return mIsAudioOnly;
	}

	public void setBitrate(int bitrate) {
		mBitrate = bitrate;
	}

	public void increaseReliability() {
		if (mCurrentReliability < mMaxReliability) {
			mCurrentReliability++;
		}
		Log.d(TAG, "increaseReliability: " + mCurrentReliability);
	}

	/**
	 * Returns true only at zero; otherwise spends one unit, so after two increases the first two
	 * calls return false and the third returns true.
	 */
	boolean switchRequested() {
		if (mCurrentReliability == 0) {
			Log.d(TAG, "switchRequested: " + mCurrentReliability);
			return true;
		} else {
			mCurrentReliability--;
			Log.d(TAG, "switchRequested: " + mCurrentReliability);
			return false;
		}
	}
}
