package com.akamai.amp.media.decoder;

/**
 * A segment (MPEG-TS or raw AAC data) queued to the MediaEngine workers.
 */
public class MediaBuffer
{
	public static final int MEDIA_BUFFER_TYPE_AUDIO = 1;
	public static final int MEDIA_BUFFER_TYPE_VIDEO = 2;
	public static final int MEDIA_BUFFER_TYPE_AUDIO_VIDEO = 3;

	private final byte[] _data;
	private final String _segmentUrl;
	private final boolean _discontinuity;
	private final boolean _formatChange;
	private final boolean _lastSegment;
	private final int _type;
	private final int _segmentPosition;
	private final int _bitrateIndex;

	/**
	 * @param segmentPosition start time of the segment in the playlist, in seconds
	 * @param segmentOffset seek offset inside the segment, in seconds (the workers do not use it)
	 */
	public MediaBuffer(byte[] data, String segmentUrl, boolean discontinuity, boolean formatChange, boolean lastSegment,
					   int type, int segmentPosition, int bitrateIndex, int segmentOffset)
	{
		_data = data;
		_segmentUrl = segmentUrl;
		_discontinuity = discontinuity;
		_formatChange = formatChange;
		_lastSegment = lastSegment;
		_type = type;
		_segmentPosition = segmentPosition;
		_bitrateIndex = bitrateIndex;
	}

	public byte[] getData()
	{
		return _data;
	}

	public String getSegmentUrl()
	{
		return _segmentUrl;
	}

	public boolean isDiscontinuity()
	{
		return _discontinuity;
	}

	public boolean isFormatChange()
	{
		return _formatChange;
	}

	public boolean isLastSegment()
	{
		return _lastSegment;
	}

	public int getType()
	{
		return _type;
	}

	public int getSegmentPosition()
	{
		return _segmentPosition;
	}

	public int getBitrateIndex()
	{
		return _bitrateIndex;
	}
}
