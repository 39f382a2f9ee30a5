package com.akamai.amp.media.decoder;

/**
 * A MediaEngine worker: decodes one kind of track (audio or video) from the segments queued in its
 * BufferManager. MediaEngine runs each worker on its own thread, calling doWork in a loop.
 */
public interface IMediaEngineWorker
{
	int getBufferType();

	boolean isMaster();

	void setMaster(boolean value);

	/**
	 * One step of work in the given MediaEngine state.
	 */
	void doWork(int state) throws Exception;

	BufferManager getBufferManager();

	void reset();

	MediaBuffer getCurrentBuffer();

	boolean isRebuffering();

	boolean isFinished();

	int getThreadPriority();

	String getThreadName();
}
