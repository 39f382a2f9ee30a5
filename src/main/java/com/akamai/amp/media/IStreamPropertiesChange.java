package com.akamai.amp.media;

/**
 * Stream and playback changes reported by an IPlayerCodecHelper. The calls come from the helper's
 * worker threads.
 */
public interface IStreamPropertiesChange {

	void onVideoPropertiesChange(int width, int height, int fps, int bitrateIndex);

	void onAudioPropertiesChange(int channels, int sampleRate, int bitrate);

	void onStartBuffering();

	void onEndBuffering();

	void onPlaybackFinished();

	void onError();
}
