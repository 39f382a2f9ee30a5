package com.akamai.amp.media.decoder;

import android.os.Process;
import android.util.Log;
import android.view.Surface;

import com.akamai.amp.media.MediaCodecHelper;
import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;

import java.util.HashSet;

/**
 * Plays queued segments through MediaCodec: an audio worker (the master clock) and, when there is
 * a surface, a video worker that follows it. Each worker runs on its own thread.
 */
public class MediaEngine implements IMuteable
{
	private static final String TAG = "MediaEngine";
	public static final int MEDIA_STATE_PLAYING = 1;
	public static final int MEDIA_STATE_PAUSED = 2;
	private static final long TERMINATE_TIMEOUT_MS = 1000;

	// Shared with the workers, which read and write them from their threads.
	public volatile Surface surface;
	public volatile boolean masterIsReady = false;
	public volatile boolean masterIsDown = false;
	/** Media time of the master, in ms. */
	public volatile long masterSampleTime = 0;
	/** System time at which masterSampleTime was taken, in µs. */
	public volatile long masterSampleTimestamp = 0;

	private final MediaCodecHelper _parent;
	private final MediaEngineAudioWorker _audioWorker;
	private final IMediaEngineWorker[] _workers;
	private final Thread[] _threads;
	private volatile int _state = MEDIA_STATE_PLAYING;
	private volatile boolean _terminated = false;
	private final HashSet<IMediaEngineWorker> _buffering = new HashSet<IMediaEngineWorker>();
	private final HashSet<IMediaEngineWorker> _finished = new HashSet<IMediaEngineWorker>();
	private boolean _finishReported = false;

	public MediaEngine(MediaCodecHelper parent, Surface surface)
	{
		_parent = parent;
		this.surface = surface;
		_audioWorker = new MediaEngineAudioWorker(this, true);
		if (surface != null)
			_workers = new IMediaEngineWorker[] { _audioWorker, new MediaEngineVideoWorker(this, false, surface) };
		else
			_workers = new IMediaEngineWorker[] { _audioWorker };
		_threads = new Thread[_workers.length];
	}

	public void start()
	{
		for (int i = 0; i < _workers.length; i++)
		{
			final IMediaEngineWorker worker = _workers[i];
			_threads[i] = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Process.setThreadPriority(worker.getThreadPriority());
					runWorker(worker);
				}
			}, worker.getThreadName());
			_threads[i].start();
		}
	}

	private void runWorker(IMediaEngineWorker worker)
	{
		while (!_terminated)
		{
			try
			{
				int state = _state;
				worker.doWork(state);
				// A paused worker returns at once
				if (state == MEDIA_STATE_PAUSED)
					Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// terminate() wakes the worker up
			}
			catch (Exception e)
			{
				if (_terminated)
					break;
				Log.e(TAG, worker.getThreadName() + " failed: " + e);
				_terminated = true;
				_parent.onError();
				break;
			}
		}
	}

	/**
	 * Stops the worker threads and releases their decoders.
	 */
	public void terminate()
	{
		_terminated = true;
		for (Thread thread : _threads)
		{
			if (thread == null || thread == Thread.currentThread())
				continue;
			thread.interrupt();
			try
			{
				thread.join(TERMINATE_TIMEOUT_MS);
			}
			catch (InterruptedException e)
			{
				Log.w(TAG, "Interrupted while terminating");
			}
		}
		for (IMediaEngineWorker worker : _workers)
			worker.reset();
	}

	public void setMediaState(int state)
	{
		_state = state;
	}

	/**
	 * Queues a segment to the workers of its type (both for an audio and video segment).
	 */
	public void enqueueBuffer(MediaBuffer buffer)
	{
		for (IMediaEngineWorker worker : _workers)
		{
			if (buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO || buffer.getType() == worker.getBufferType())
				worker.getBufferManager().enqueueBuffer(buffer);
		}
		synchronized (this)
		{
			_finished.clear();
			_finishReported = false;
		}
	}

	/**
	 * @return the segments still queued (the most any worker holds)
	 */
	public int getBufferCount()
	{
		int count = 0;
		for (IMediaEngineWorker worker : _workers)
			count = Math.max(count, worker.getBufferManager().getBufferCount());
		return count;
	}

	/**
	 * Drops the queued segments and resets the workers.
	 */
	public void clearBuffers()
	{
		for (IMediaEngineWorker worker : _workers)
			worker.reset();
		masterIsDown = false;
		masterSampleTime = 0;
		synchronized (this)
		{
			_finished.clear();
			_finishReported = false;
		}
	}

	public boolean isRebuffering()
	{
		for (IMediaEngineWorker worker : _workers)
		{
			if (worker.isRebuffering())
				return true;
		}
		return false;
	}

	/**
	 * @return the url key of the segment the master is playing, null when none
	 */
	public String getCurrentSegmentURL()
	{
		IMediaEngineWorker master = _audioWorker;
		for (IMediaEngineWorker worker : _workers)
		{
			if (worker.isMaster())
				master = worker;
		}
		MediaBuffer buffer = master.getCurrentBuffer();
		if (buffer == null)
		{
			for (IMediaEngineWorker worker : _workers)
			{
				if (worker.getCurrentBuffer() != null)
					buffer = worker.getCurrentBuffer();
			}
		}
		return buffer != null ? buffer.getSegmentUrl() : null;
	}

	private IMediaEngineWorker currentWorker()
	{
		String name = Thread.currentThread().getName();
		for (IMediaEngineWorker worker : _workers)
		{
			if (worker.getThreadName().equals(name))
				return worker;
		}
		return null;
	}

	/**
	 * Called by a worker at the end of the last segment; reported once all workers are done.
	 */
	public void onPlaybackFinished()
	{
		synchronized (this)
		{
			_finished.add(currentWorker());
			for (IMediaEngineWorker worker : _workers)
			{
				if (!_finished.contains(worker) && !worker.isFinished())
					return;
			}
			if (_finishReported)
				return;
			_finishReported = true;
		}
		_parent.onPlaybackFinished();
	}

	public void onStartBuffering()
	{
		boolean report;
		synchronized (this)
		{
			report = _buffering.isEmpty();
			_buffering.add(currentWorker());
		}
		if (report)
			_parent.onStartBuffering();
	}

	public void onEndBuffering()
	{
		boolean report;
		synchronized (this)
		{
			report = _buffering.remove(currentWorker()) && _buffering.isEmpty();
		}
		if (report)
			_parent.onEndBuffering();
	}

	public void onVideoPropertiesChange(int width, int height, int fps, int bitrateIndex)
	{
		_parent.onVideoPropertiesChange(width, height, fps, bitrateIndex);
	}

	public void onAudioPropertiesChange(int channels, int sampleRate, int bitrate)
	{
		_parent.onAudioPropertiesChange(channels, sampleRate, bitrate);
	}

	@Override
	public void mute()
	{
		MuteHelper.mute(_audioWorker);
	}

	@Override
	public void unmute()
	{
		MuteHelper.unmute(_audioWorker);
	}

	@Override
	public void setVolume(float volume)
	{
		MuteHelper.setVolume(_audioWorker, volume);
	}
}
