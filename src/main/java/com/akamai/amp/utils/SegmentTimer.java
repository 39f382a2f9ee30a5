package com.akamai.amp.utils;

import com.akamai.amp.media.VideoPlayerView;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Callback timer for handling onSegmentProgress() calls
 *
 */
public class SegmentTimer
{
	public static final int DEFAULT_TICK = 50; // milliseconds
	public static final int INFINITY = -1;

	private long mDuration = 0;  // Duration of timer in milliseconds (-1 if infinite)
	private int mElapsedTime = 0;    // Total time elapsed
	/**
	 * A single thread runs the ticks, so two ticks never run at the same time.
	 */
	private ScheduledExecutorService mExecService = Executors.newSingleThreadScheduledExecutor();
	private Future<?> mFuture = null;
	private long mInterval = 0; // The fixed delay between timed intervals
	private volatile boolean mIsRunning = false;
	private VideoPlayerView mParentVideoPlayerView = null;
	private String mCurrentSegmentUrl = "";

	/**
	 * Construct the SegmentTimer
	 * @param parent the player view whose segment progress is reported
	 */
	public SegmentTimer(VideoPlayerView parent)
	{
		mParentVideoPlayerView = parent;
		mInterval = DEFAULT_TICK;
		mDuration = INFINITY;
		mElapsedTime = 0;
	}

	public void cancel()
	{
		pause();

		mElapsedTime = 0;
	}

	/**
	 * Cancels the timer and ends its thread; the timer cannot be started again.
	 */
	public void shutdown()
	{
		cancel();
		mExecService.shutdown();
	}

	/**
	 * @return the elapsed time of the timer in milliseconds
	 */
	public long getElapsedTime()
	{
		return mElapsedTime;
	}

	/**
	 * @return the remaining time of the timer in milliseconds (-1 if infinite)
	 */
	public long getRemainingTime()
	{
		if (mDuration < 0)
		{
			return INFINITY;
		}
		else
		{
			return mDuration - mElapsedTime;
		}
	}

	public boolean isRunning()
	{
		return mIsRunning;
	}

	/**
	 * Pause the timer.
	 */
	public void pause()
	{
		if (!mIsRunning)
		{
			return;
		}
		// cancel(false) lets a tick that is already running finish, so the rest of that run()
		// still executes.
		mFuture.cancel(false);
		mIsRunning = false;
	}

	/**
	 * Restart the timer from its beginning
	 */
	public void restart(String url)
	{
		start(url);
	}

	/**
	 * Resume the timer.
	 */
	public void resume()
	{
		// Resuming continues the current segment from the time elapsed when it was paused.
		start(mCurrentSegmentUrl, mElapsedTime);
	}

	/**
	 * Start the timer at its beginning
	 */
	public void start(final String url)
	{
		// onTick runs before the increment, so the first reported progress is -50 ms and elapsed
		// reaches 0 after the first counted tick.
		start(url, -DEFAULT_TICK);
	}

	// The elapsed time is set before the task is scheduled, as its first tick runs at once.
	private void start(final String url, int elapsedTime)
	{
		// A timer that is already running stops first, so only one task ticks.
		pause();
		mElapsedTime = elapsedTime;
		mIsRunning = true;

		mFuture = mExecService.scheduleWithFixedDelay(new Runnable()
		{
			public void run()
			{
				// Check if the current segment has changed; if so, restart the timer for it
				String currentUrl = mParentVideoPlayerView.getCurrentSegmentUrl();
				// An empty URL keeps the current segment. URLs that differ only in letter case
				// count as the same segment.
				if(!currentUrl.equals("") && !currentUrl.equalsIgnoreCase(mCurrentSegmentUrl))
				{
					mCurrentSegmentUrl = currentUrl;
					cancel();
					restart(currentUrl);
				}

				// Only count time while playing and not seeking
				if (mParentVideoPlayerView.isPlaying() && !mParentVideoPlayerView.isSeeking())
				{
					onTick();
					mElapsedTime += mInterval;
					// With mDuration at INFINITY (-1), onFinish is never called.
					if (mDuration > 0 && mElapsedTime >= mDuration)
					{
						onFinish();
						mFuture.cancel(false);
					}
				}
			}
		}, 0, mInterval, TimeUnit.MILLISECONDS);
	}

	/**
	 * Hooks for subclasses. They run on the timer thread, not the caller's thread.
	 */
	protected void onFinish()
	{
	}

	protected void onTick()
	{
		mParentVideoPlayerView.onSegmentProgress(mCurrentSegmentUrl, mElapsedTime);
	}
}
