package com.akamai.amp.media;

import android.util.Log;

import com.akamai.amp.media.hls.HlsClient;
import com.akamai.amp.media.hls.VariantItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks the variant to play by index into mBitrateInfos, in the variants' sorted order.
 */
class BitrateSelector {
	// per bitrate reliability
	private ArrayList<BitrateInfo> mBitrateInfos = new ArrayList<BitrateInfo>();

	private int mStartingBitrate;

	private int mCurrentBitrateIndex = -1;

	private int mMaxBitrate = 8000000;

	private ManualBitrateSwitch mManualBitrateSwitch = ManualBitrateSwitch.None;

	private int mBitrateToSwitchIndex = -1;

	private HlsClient mHlsClient;
	private boolean mManualBitrateSwitching = true;

	private final String TAG = "BitrateSelector";

	/**
	 * Indicates which type of bitrate switch is requested Currently possible to
	 * switch up and down manually
	 */
	private enum ManualBitrateSwitch {
		/**
		 * No manual switches requested
		 */
		None,
		/**
		 * Switching to higher bitrate requested
		 */
		SwitchUp,
		/**
		 * Switching to lower bitrate requested
		 */
		SwitchDown
	}

	public BitrateSelector(HlsClient hlsClient, VariantItem[] variants,
			int maxBitrate, int startingBitrateRule,
			int startingBitrateFromAkamaiXml) {

		mHlsClient = hlsClient;
		mMaxBitrate = maxBitrate;

		int wantedStartingBitrate;

		// The default start is the first variant as listed, read before sorting.
		wantedStartingBitrate = variants[0].getBitrate();
		Arrays.sort(variants);
		/*
		 * If we are taking starting bitrate from rule and not its audio only
		 * stream
		 */
		if (startingBitrateRule == 0) {
			// Pick the highest video bitrate below the requested starting bitrate
			for (int i = 0; i < variants.length; i++) {
				int currentBitrate = variants[i].getBitrate();
				// Variants with an empty video codec are never chosen as the start.
				if (variants[i].getVideoCodec().equalsIgnoreCase("")) {
					continue;
				}
				// Keeps the last lower bitrate. If none is lower, the first-listed default stays.
				if (currentBitrate >= startingBitrateFromAkamaiXml) {
					break;
				}
				wantedStartingBitrate = currentBitrate;
			}
		}
		/*
		 * Adding all bitrates under this lines and setting starting bitrate
		 */
		for (int i = 0; i < variants.length; i++) {
			// add bitrateInfo or bitrateInfo audio only
			if (variants[i].getVideoCodec().equalsIgnoreCase("")
					&& variants[i].getAudioCodec().equalsIgnoreCase("")) {
				// A variant with neither codec named is not marked audio-only.
				mBitrateInfos.add(new BitrateInfo(variants[i].getBitrate(),
						false));
			} else {
				mBitrateInfos.add(new BitrateInfo(variants[i].getBitrate(),
						variants[i].getVideoCodec().equalsIgnoreCase("")));
			}

			// Setting up starting bitrate
			if (mCurrentBitrateIndex == -1
					&& variants[i].getBitrate() == wantedStartingBitrate) {
				// With duplicate bitrates the first matching index wins.
				mCurrentBitrateIndex = i;
			}
		}

		// step down until the starting bitrate fits under the maximum bitrate
		while (mCurrentBitrateIndex > 0
				&& mBitrateInfos.get(mCurrentBitrateIndex).getBitrate() > mMaxBitrate) {
			// If every bitrate up to the start exceeds the maximum, the lowest one is kept.
			mCurrentBitrateIndex--;
		}
		if (mCurrentBitrateIndex >= 0) {
			mStartingBitrate = mBitrateInfos.get(mCurrentBitrateIndex)
					.getBitrate();
		} else {
			mStartingBitrate = -1;
		}
		Log.d(TAG, "Starting bitrate " + mStartingBitrate);

	}

	public int getStartingBitrate() {
		return mStartingBitrate;
	}

	public int getMaxBitrate() {
		return mMaxBitrate;
	}

	public void setMaxBitrate(int maxBitrate) {
		mMaxBitrate = maxBitrate;
	}

	public int getCurrentBitrate() {
		// Returns the index into the sorted list, not a bitrate value.
		return mCurrentBitrateIndex;
	}

	public boolean isBitrateSwitchNeeded(String playingUrl, int clientBitrate) {

		int currentBitrate = mBitrateInfos.get(mCurrentBitrateIndex)
				.getBitrate();
		Log.d(TAG, "isBitrateSwitchNeeded: " + playingUrl + " Current bitrate: " + currentBitrate
				+ " . Reported bitrate:" + clientBitrate);
		boolean isNeedToSwitchBitrate = false;
		// Manual mode is the default. It ignores reported bandwidth and switches only when an up
		// or down request is pending.
		if (mManualBitrateSwitching) {
			if ((mManualBitrateSwitch == ManualBitrateSwitch.SwitchDown)
					|| (mManualBitrateSwitch == ManualBitrateSwitch.SwitchUp)) {
				isNeedToSwitchBitrate = true;
			}
		} else if (clientBitrate < (1.1 * currentBitrate)) {
			// Bandwidth under 110% of the current rate steps down one, e.g. 1,050,000 reported
			// against 1,000,000. It never steps below index 0 or into an audio-only variant.
			if (mCurrentBitrateIndex != 0) {
				if (mBitrateInfos.get(mCurrentBitrateIndex - 1).isAudioOnly()) {
					return false;
				}
				// Raising the current variant's counter makes a later up-switch back to it wait
				// longer.
				mBitrateInfos.get(mCurrentBitrateIndex).increaseReliability();
				mBitrateToSwitchIndex = mCurrentBitrateIndex - 1;
				isNeedToSwitchBitrate = true;
			}
		} else {
			int newIndex = mCurrentBitrateIndex;
			BitrateInfo newBitrateInfo = null;
			// Find the highest bitrate the reported bandwidth can sustain
			for (int i = mCurrentBitrateIndex + 1; i < mBitrateInfos.size(); i++) {
				newBitrateInfo = mBitrateInfos.get(i);
				// Needs 10% headroom: 2,200,000 reported sustains at most 2,000,000. The scan
				// stops at the first variant above the maximum.
				if (clientBitrate >= 1.1 * newBitrateInfo
						.getBitrate()) {
					if (newBitrateInfo.getBitrate() > mMaxBitrate) {
						break;
					}
					newIndex = i;
				}
			}
			// newBitrateInfo is the last variant examined, not necessarily the one at newIndex.
			if (newBitrateInfo != null
					&& newBitrateInfo.getBitrate() != currentBitrate) {
				if (newIndex > mCurrentBitrateIndex) {
					if (mBitrateInfos.get(newIndex).switchRequested()) {
						mBitrateToSwitchIndex = newIndex;
						isNeedToSwitchBitrate = true;
					}
				}
			}
		}
		// Reached on every path except the audio-only return, so a pending manual request is
		// consumed once checked.
		mManualBitrateSwitch = ManualBitrateSwitch.None;

		return isNeedToSwitchBitrate;
	}

	public void cancelBitrateSwitch() {
		mBitrateToSwitchIndex = -1;
	}

	/**
	 * Refused at the top index or when the next bitrate exceeds the maximum.
	 */
	public void switchBitrateUp() {
		if ((mCurrentBitrateIndex < mBitrateInfos.size() - 1)
				&& (mBitrateInfos.get(mCurrentBitrateIndex + 1).getBitrate() <= mMaxBitrate)) {
			mBitrateToSwitchIndex = mCurrentBitrateIndex + 1;
			mManualBitrateSwitch = ManualBitrateSwitch.SwitchUp;
			Log.d(TAG, "Bitrate is switched " + (mManualBitrateSwitch == ManualBitrateSwitch.SwitchUp ? "up"
					: "down") + " manually");
		}
	}
	public void setBitrateToPlay(int idToPlay) {
		// Direction is compared with the pending target, which is -1 when nothing is pending, so
		// that case always counts as SwitchUp.
		if (idToPlay >= 0) {
			if (idToPlay < mBitrateToSwitchIndex) {
				mManualBitrateSwitch = ManualBitrateSwitch.SwitchDown;
			} else {
				mManualBitrateSwitch = ManualBitrateSwitch.SwitchUp;
			}
			mBitrateToSwitchIndex = idToPlay;
			Log.d(TAG, "Bitrate is switched manually - " + idToPlay);
		}
		
	}

	public void switchBitrateDown() {

		if (mCurrentBitrateIndex > 0) {
			mBitrateToSwitchIndex = mCurrentBitrateIndex - 1;
			mManualBitrateSwitch = ManualBitrateSwitch.SwitchDown;
			Log.d(TAG, "Bitrate is switched "
					+ (mManualBitrateSwitch == ManualBitrateSwitch.SwitchUp ? "up"
							: "down") + " manually");
		}
	}

	/**
	 * Applies a pending switch by restarting the HLS client at the new bitrate from the media
	 * sequence of segmentUrl, then clears the pending index.
	 */
	public void doSwitchBitrate(String segmentUrl, int periodStartTimeInMs) {
		if (mBitrateToSwitchIndex == -1) {
			return;
		}
		if (mCurrentBitrateIndex == mBitrateToSwitchIndex) {
			return;
		}
		mCurrentBitrateIndex = mBitrateToSwitchIndex;
		BitrateInfo bitrateInfo = mBitrateInfos.get(mCurrentBitrateIndex);
		Log.d(TAG, "Bitrate is switched to " + bitrateInfo.getBitrate()
				+ " for " + segmentUrl);
		int currentMediaSequenceIndex = mHlsClient
				.getMediaSequenceForSegment(segmentUrl);
		Log.d(TAG, "currentMediaSequenceIndex = " + currentMediaSequenceIndex);
		 // Captured before stop(false) so the restart keeps the primary choice in effect while
		 // playing.
		 boolean playingPrimary = mHlsClient.isPlayingPrimary();
		mHlsClient.stop(false);
		mHlsClient.start(bitrateInfo.getBitrate(),
				currentMediaSequenceIndex, -1, periodStartTimeInMs, playingPrimary);
		mBitrateToSwitchIndex = -1;
	}
	
	public void setManualBitrateSwitching (boolean useManual) {
		mManualBitrateSwitching = useManual;
	}
}
