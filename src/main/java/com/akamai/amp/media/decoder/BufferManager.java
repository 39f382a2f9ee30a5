package com.akamai.amp.media.decoder;

import java.util.LinkedList;

/**
 * The queue of segments waiting for one worker. Shared by the thread that enqueues and the worker
 * thread.
 */
public class BufferManager
{
	private final LinkedList<MediaBuffer> _buffers = new LinkedList<MediaBuffer>();

	public synchronized void enqueueBuffer(MediaBuffer buffer)
	{
		_buffers.addLast(buffer);
	}

	/**
	 * @return the oldest buffer, or null when the queue is empty (does not wait)
	 */
	public synchronized MediaBuffer dequeueBuffer()
	{
		return _buffers.isEmpty() ? null : _buffers.removeFirst();
	}

	public synchronized int getBufferCount()
	{
		return _buffers.size();
	}

	public synchronized void clearBuffers()
	{
		_buffers.clear();
	}
}
