package com.akamai.amp.media.decoder;

/**
 * A fixed-capacity byte buffer with a public read position, used by TSExtractor for one TS packet.
 */
public class ExtractorByteBuffer
{
	private final byte[] _data;
	private int _length = 0;
	public int position = 0;

	public ExtractorByteBuffer(int capacity)
	{
		_data = new byte[capacity];
	}

	public void clear()
	{
		position = 0;
		_length = 0;
	}

	/**
	 * Copies len bytes (at most the capacity) and rewinds the position.
	 */
	public void put(byte[] src, int off, int len)
	{
		_length = Math.min(len, _data.length);
		System.arraycopy(src, off, _data, 0, _length);
		position = 0;
	}

	public int length()
	{
		return _length;
	}

	/**
	 * @return the byte at the position, 0 past the end
	 */
	public int readUnsignedByte()
	{
		int value = position >= 0 && position < _length ? _data[position] & 0xFF : 0;
		position++;
		return value;
	}

	/**
	 * @return the big-endian 16-bit value at the position
	 */
	public int readUnsignedShort()
	{
		return (readUnsignedByte() << 8) | readUnsignedByte();
	}

	public byte[] getData()
	{
		return _data;
	}
}
