/*
 * Exposes a native media engine through native methods and relays stream-property, buffering and
 * end-of-playback callbacks to one listener. The constructor loads the native library and records
 * whether that worked. Each on* callback forwards its arguments to the listener only if one is
 * set, and always returns 0. close() clears the listener, so later callbacks do nothing.
 */
package com.akamai.amp.media;

import android.util.Log;
import android.view.Surface;

import com.akamai.amp.media.hls.PlayingSegmentInfo;
import com.akamai.amp.utils.NativeLibraryLoader;

class NativeMediaPlayerHelper implements IPlayerCodecHelper {

	//methods
	public  native boolean    createStreamingMediaPlayer();
	public  native void       setSurface(Surface surface);
	public  native void       releasePlayer();
	public  native boolean    isAudioOnly();
	/**
	 * Reached through the public eight-argument overload, which passes every argument except the
	 * segment offset.
	 */
	private native boolean    enqueueBuffer(String segmentUrl,byte[] data, boolean discontinuity,boolean formatChange, int bitrateIndex, boolean lastSegment, int segmentPosition);
	public  native void       initEventCallbacks();
	public  native boolean    isRebuffering();
	public  native long       getTimePosition();
	public  native int        getCurrentPosition(PlayingSegmentInfo currentSegment);
	public  native void       clearBuffer();
	public  native boolean    isSurfaceAvailable();
	public  native void       setPlayingPauseState(boolean state);
	public  native int        getBufferInQueue();
	public  native int        getBitrateOfLastSegmentPushed();
	public  native boolean    initNativeEngine();
	public  native void       shutdownNativeMediaEngine();
	
	private static final String TAG = "NativeMediaPlayerHelper";
	/**
	 * Set once in the constructor from the loader's result and returned unchanged by
	 * isLibraryLoaded.
	 */
	private boolean     mLibraryLoaded = false;
	/**
	 * Holds one listener at a time; a second setOnStreamPropertiesChange call replaces the first.
	 * It is null before any call and after close().
	 */
	private IStreamPropertiesChange mEventsListener;
     
	public 	NativeMediaPlayerHelper (){
		mLibraryLoaded = NativeLibraryLoader.load("androidsdk-native", "NativeMediaPlayerHelper");
	}
	
	public void setOnStreamPropertiesChange(IStreamPropertiesChange listener) {
		mEventsListener = listener;
	}
	
	// the segment offset is not passed to the native layer
	public boolean enqueueBuffer(String segmentUrl,byte[] data, boolean discontinuity, boolean formatChange, int bitrateIndex,boolean lastSegment, int segmentPosition, int segmentOffset) 
	{
		return enqueueBuffer(segmentUrl,data,discontinuity,formatChange,bitrateIndex,lastSegment,segmentPosition);
	}

	/**
	 * The return value is 0 whether or not a listener received the call.
	 */
	public int onVideoPropertiesChange(int width, int height, int frameRate, int bitRate) {
		if (mEventsListener != null) {
			mEventsListener.onVideoPropertiesChange(width,height,frameRate,bitRate);
		}
		return 0;
	}

	public int onAudioPropertiesChange(int channels, int sampleRate,int bitRate) {
		if (mEventsListener != null) {
			mEventsListener.onAudioPropertiesChange(channels,sampleRate,bitRate);
		}
		return 0;
	}

	public int onStartBuffering() {
		if (mEventsListener != null) {
			mEventsListener.onStartBuffering();
		}
		return 0;
	}

	public int onEndBuffering() {
		if (mEventsListener != null) {
			mEventsListener.onEndBuffering();
		}
		return 0;
	}

	public int onPlaybackFinished() {
		if (mEventsListener != null) {
			mEventsListener.onPlaybackFinished();
		}
		return 0;
	}

	public void close() {
		mEventsListener = null;
	}
	
	/**
	 * This helper never reports a timestamp reset.
	 */
	public boolean isResettingTimestamps() { return false;}
	/**
	 * mute, unmute and setVolume change no audio state; each only logs an error naming the runtime
	 * class.
	 */
	public void  mute(){
		Log.e(TAG,"mute() method not implemented in "+getClass().getCanonicalName());
	}
	public void  unmute(){
		Log.e(TAG,"unmute() method not implemented in "+getClass().getCanonicalName());
	}
	public void setVolume(float volume){
		Log.e(TAG,"setVolume() method not implemented in "+getClass().getCanonicalName());
	}

	@Override
	public boolean isLibraryLoaded() {
		return mLibraryLoaded;
	}
}
