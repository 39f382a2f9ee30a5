/*
 * Holds an immutable stream format that is built through one of two factories, one for video and
 * one for audio, each of which marks the other kind's fields as unknown.
 * getFrameworkMediaFormatV16 then copies it into an android.media.MediaFormat, writing a key only
 * when its value is known, so a decoder never gets a -1 width or sample rate.
 */
package com.akamai.amp.media.elements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Format of an elementary stream found by TSExtractor, convertible into the framework's
 * android.media.MediaFormat to configure a MediaCodec. -1 marks a value that is not known.
 */
public class MediaFormat
{
	public static final int NO_VALUE = -1;

	public final String mimeType;
	public final int bitrate;
	public final int maxInputSize;
	public final long durationUs;
	public final int width;
	public final int height;
	public final int channelCount;
	public final int sampleRate;
	public final String language;
	public final List<byte[]> initializationData;

	private MediaFormat(String mimeType, int bitrate, int maxInputSize, long durationUs, int width,
						int height, int channelCount, int sampleRate, String language, List<byte[]> initializationData)
	{
		this.mimeType = mimeType;
		this.bitrate = bitrate;
		this.maxInputSize = maxInputSize;
		this.durationUs = durationUs;
		this.width = width;
		this.height = height;
		this.channelCount = channelCount;
		this.sampleRate = sampleRate;
		this.language = language;
		// A null list becomes an empty one, so the csd loop in getFrameworkMediaFormatV16 can
		// iterate without a null check and simply writes no buffers.
		this.initializationData = initializationData == null ? new ArrayList<byte[]>() : initializationData;
	}

	public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
												long durationUs, int width, int height, List<byte[]> initializationData)
	{
		// A video format has no channel count, sample rate or language, so only the width and
		// height keys are set when it is converted.
		return new MediaFormat(mimeType, bitrate, maxInputSize, durationUs, width, height, NO_VALUE, NO_VALUE,
				null, initializationData);
	}

	public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
												long durationUs, int channelCount, int sampleRate,
												List<byte[]> initializationData, String language)
	{
		// An audio format has no width or height; its language is kept and written only when it is
		// non-empty.
		return new MediaFormat(mimeType, bitrate, maxInputSize, durationUs, NO_VALUE, NO_VALUE, channelCount,
				sampleRate, language, initializationData);
	}

	/**
	 * @return the framework format: mime, size or channels and sample rate, csd-0.. buffers, and the
	 * known optional values
	 */
	public android.media.MediaFormat getFrameworkMediaFormatV16()
	{
		android.media.MediaFormat format = new android.media.MediaFormat();
		format.setString(android.media.MediaFormat.KEY_MIME, mimeType);
		if (width != NO_VALUE)
			format.setInteger(android.media.MediaFormat.KEY_WIDTH, width);
		if (height != NO_VALUE)
			format.setInteger(android.media.MediaFormat.KEY_HEIGHT, height);
		if (channelCount != NO_VALUE)
			format.setInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT, channelCount);
		if (sampleRate != NO_VALUE)
			format.setInteger(android.media.MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		if (maxInputSize != NO_VALUE)
			format.setInteger(android.media.MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
		if (bitrate != NO_VALUE)
			format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, bitrate);
		// The long duration is compared with the int NO_VALUE after widening, so -1 microseconds
		// means unknown here too.
		if (durationUs != NO_VALUE)
			format.setLong(android.media.MediaFormat.KEY_DURATION, durationUs);
		if (language != null && language.length() > 0)
			format.setString(android.media.MediaFormat.KEY_LANGUAGE, language);
		// The buffers become csd-0, csd-1 and so on in list order, so two buffers give csd-0 and
		// csd-1; ByteBuffer.wrap shares the arrays rather than copying them.
		for (int i = 0; i < initializationData.size(); i++)
			format.setByteBuffer("csd-" + i, ByteBuffer.wrap(initializationData.get(i)));
		return format;
	}
}
