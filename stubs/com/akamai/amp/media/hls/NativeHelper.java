/*
 * Stand-in for the Java side of the native RTSP server (a native library that is not part of
 * the project and is not rebuilt). It takes the segments AkamaiHLSService hands over, keeps them
 * queued and answers the queue and position calls from that queue. It serves nothing: no RTSP
 * server is opened on the port, and no queued segment is ever consumed.
 */
package com.akamai.amp.media.hls;

import com.akamai.amp.utils.LogManager;

import java.util.LinkedList;

public class NativeHelper {

	private static final String TAG = "NativeHelper";

	/** The url keys of the queued segments. */
	private final LinkedList<String> mQueue = new LinkedList<String>();

	public synchronized int startServer(int port, int durationSec) {
		LogManager.log(TAG, "startServer port: " + port + " duration: " + durationSec + " (stand-in, nothing is served)");
		return 0;
	}

	public synchronized void stopServer() {
		mQueue.clear();
	}

	/**
	 * Queues one segment. A segment handed over while a seek is pending replaces what was queued
	 * before the seek.
	 */
	public synchronized int processSegment(String urlKey, byte[] data, boolean seekingPending) {
		if (urlKey == null || data == null) {
			return -1;
		}
		if (seekingPending) {
			mQueue.clear();
		}
		mQueue.add(urlKey);
		return 0;
	}

	/**
	 * The segment that would be streamed now is the head of the queue; nothing is streamed, so
	 * the offset inside it stays 0. Returns -1 when no segment is queued.
	 */
	public synchronized int getCurrentPosition(PlayingSegmentInfo info) {
		if (mQueue.isEmpty()) {
			return -1;
		}
		info.path = mQueue.getFirst();
		info.offset = 0;
		return 0;
	}

	public synchronized int getBuffersInQueue() {
		return mQueue.size();
	}

	/**
	 * No packet is ever sent, so there is no last PTS.
	 */
	public long getLastPTS() {
		return 0L;
	}

	/**
	 * Nothing is served, so playback through the server never finishes.
	 */
	public boolean isPlaybackFinished() {
		return false;
	}

	public void forcePause() {
		LogManager.log(TAG, "forcePause");
	}

	public void forceResume() {
		LogManager.log(TAG, "forceResume");
	}
}
