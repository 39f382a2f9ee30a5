package com.akamai.amp.media.hls;

import android.text.format.Time;
import android.util.Log;

import com.akamai.amp.media.hls.httpdownloaders.StringHttpDownloader;
import com.akamai.amp.utils.LogManager;

/**
 * Thread that periodically reloads the playlist and hands it to the segments downloader.
 */
public class SegmentsDownloaderThread extends Thread
{
    /**
     * Log tag shared by every message this thread writes.
     */
    private final static String TAG = "Android SDK HW - " + SegmentsDownloaderThread.class.getSimpleName();
    /**
     * Volatile boolean flag if the stop was called
     */
    private volatile boolean mStop;

    /**
     * Segments downloader. Used to keep track of state
     */
    private SegmentsDownloader mSegmentsDownloader;

    /**
     * Maximum number of playlist download attempts
     */
    private final int MAX_DOWNLOAD_RETRIES = 40; // maximum of 40 retries after 200ms (~ 8sec)

    /**
     * Flag requesting this thread to switch between primary and backup streams
     */
    private boolean mForcePlaylistSwitch = false;

    /**
     * Used for time calculations
     */
    private Time mReloadTime = null;

    /**
     * Used for time calculations
     */
    private Time mLastFailoverTime = null;

    /**
     * Number of consecutive reloads that found the playlist unchanged. It sets the back-off in
     * setDurationAndTimeout and resets to 0 when the playlist changes.
     */
    private int mUnchangedCount = 0;

    /**
     * The duration of a stream
     */
    private int mStreamDuration = 0;

    /**
     * Duration of last segment
     */
    private int mLastSegmentDuration = 0;

    /**
     * Http client for fetching the playlist
     */
    private StringHttpDownloader mHttpLoader;

    /**
     * The number of bytes downloaded
     */
    private long mNumberOfBytesDownloaded = 0;

    /**
     * Constructor
     */
    public SegmentsDownloaderThread(SegmentsDownloader segmentDownloader)
    {
        mSegmentsDownloader = segmentDownloader;
        mStop = false;
        mReloadTime = new Time();
        mHttpLoader = new StringHttpDownloader();
    }

    /**
     * Stops the segment downloading thread
     */
    public void stopThread()
    {
        mStop = true;
        // The cancel runs on its own thread, so stopThread returns without waiting for
        // cancelDownload.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                mHttpLoader.cancelDownload();
            }
        }).start();
    }

    /**
     * Resets the reload time so the thread executes immediatly
     */
    public void forcePlaylistUpdate()
    {
        // The run loop checks the reload time every 200 ms, so the next reload starts within about
        // 200 ms of this call.
        if (mReloadTime != null)
        {
            mReloadTime.setToNow();
        }
    }

    /**
     * @return The number of bytes downloaded
     */
    public long getNumberOfBytesDownloaded()
    {
        return mNumberOfBytesDownloaded;
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run()
    {
        super.run();
        boolean reloadPlaylistSuccess = true;

        Log.i(TAG, "Running Segment Downloader Thread: " + mStop);

        mNumberOfBytesDownloaded = 0;

        try
        {
            while (!mStop)
            {
                if (mReloadTime != null)
                {
                    Time curTime = new Time();
                    curTime.setToNow();

                    // Wait in 200 ms steps until the scheduled reload time, checking mStop between
                    // steps.
                    if (Time.compare(curTime, mReloadTime) < 0)
                    {
                        sleep(200);
                        continue;
                    }
                }

                // A complete playlist is not reloaded again. The thread waits until the queued
                // segments are drained and then ends.
                if (mSegmentsDownloader.isPlaylistComplete())
                {
                    // wait till the segments downloader is done
                    while (mSegmentsDownloader.hasNextMediaSegment() && !mStop)
                    {
                        sleep(200);
                    }
                    if (!mStop)
                    {
                        // since the mSegmentsDownloader is empty and the
                        // playlist is
                        // complete then this is a wrap up and we need to stop
                        // the thread and EOS
                        LogManager.log(TAG, "Playlist is completed");
                        mStop = true;
                    }
                    else
                    {
                        LogManager.log(TAG, "Thread 1: returning *");
                    }
                    return;
                }
                else
                {
                    // Playlist transform data and set reload time
                    reloadPlaylistSuccess = reloadPlaylist();
                    // Any failed reload, whether download or parse, ends the thread.
                    if (!reloadPlaylistSuccess)
                    {
                        LogManager.error(TAG, "Failed to reload a playlist");
                        return;
                    }
                }
            }
            LogManager.log(TAG, "Thread 1: returning");

        }
        catch (Exception e)
        {
            LogManager.error(TAG, "Error in thread: " + e.getMessage());
            e.printStackTrace();
        }

        return;
    }

    /**
     * Forces primary backup switch
     */
    synchronized public void forcePrimaryBackupSwitch()
    {
        Time curTime = new Time();
        curTime.setToNow();

        // if haven't switched already or last failover was more than
        // 8 seconds ago
        if ((mLastFailoverTime == null) || ((curTime.toMillis(true) - mLastFailoverTime.toMillis(true)) > 2 * 4000))
        {
            mForcePlaylistSwitch = true;
            mLastFailoverTime = curTime;
        }
    }

    /**
     * Downloads the playlist from server, parses it and schedules the
     * next reload
     * 
     * @return true if OK
     */
    private boolean reloadPlaylist()
    {
        boolean reloadOk = false;
        String reloadedPlaylist = null;

        // constantly check content
        mHttpLoader.setCookies(mSegmentsDownloader.getCookies());
        String playlistPath = mSegmentsDownloader.getPlaylistPath();
        reloadedPlaylist = getPlaylistData(playlistPath);

        // playlist failed to load? then report failure to buffer processor and return false
        if (reloadedPlaylist == null)
        {
            // While stopping, a failed download is expected from the cancel, so no error code is
            // reported.
            if (!mStop)
            {
                mSegmentsDownloader.getBufferProcessor().setLastErrorCode(
                	0,
                	mHttpLoader.getLastHttpResponseCode());
            	}
            return false;
        }
        else
        {
            mNumberOfBytesDownloaded += reloadedPlaylist.length();
        }

        // parse playlist
        reloadOk = mSegmentsDownloader.reloadPlaylist(playlistPath, reloadedPlaylist);
        if (!reloadOk)
        {
            LogManager.error(TAG, "ReloadPlaylist: Failed to parse variant playlist");
            return false;
        }

        long timeoutInMs = setDurationAndTimeout();

        // Next playlist will be reloaded after: time passed to current time
        mReloadTime.setToNow();
        // Schedule the next reload at now plus the timeout.
        mReloadTime.set(mReloadTime.toMillis(false) + timeoutInMs);

        return true;
    }

    private long setDurationAndTimeout()
    {

        long timeoutInMs = 0;

        mLastSegmentDuration = mSegmentsDownloader.getLastSegmentDuration();
        // A zero duration would give a zero timeout and make reloads run back to back.
        if (mLastSegmentDuration == 0)
        {
        	// avoid having a value of 0
        	mLastSegmentDuration = 10;
        }
        
        if (mSegmentsDownloader.isPlaylistChanged())
        {
            mUnchangedCount = 0;

            // new playlist was loaded - time to next reload is the last segment duration
            timeoutInMs = mLastSegmentDuration * 1000;
        }
        else
        {
            // Playlist did not change - back off the reload time
            if (mUnchangedCount == 0)
            {
                timeoutInMs = (mLastSegmentDuration * 1000);
            }
            else if (mUnchangedCount == 1)
            {
                timeoutInMs = (mLastSegmentDuration * 1500);
            }
            else
            {
                timeoutInMs = (mLastSegmentDuration * 3000);
            }
            
            // With 10 s segments, successive unchanged reloads wait 6666, 10000 and then 20000 ms
            // each time after that.
            timeoutInMs = (timeoutInMs * 2)/3;
            mUnchangedCount++;
        }

        return timeoutInMs;
    }

    /**
     * Attempt to retrieve playlist data
     * 
     * @param playlistPath The path to the playlist
     * @return The playlist data on success or null on failure
     */
    private String getPlaylistData(String playlistPath)
    {
        // constantly check content
        String reloadedPlaylist = null;
        // At most 40 attempts with 200 ms sleeps, about 8 s in all. An empty response counts as a
        // failure and is retried.
        for (int i = 0; i < MAX_DOWNLOAD_RETRIES && !mStop; i++)
        {
            // Runs before every attempt, so a pending primary/backup switch takes effect before
            // the next download.
            checkParams(i);

            // do not fail on error and check for errors ourselves
            reloadedPlaylist = mHttpLoader.loadFile(playlistPath, null, false);
            if (reloadedPlaylist == null || reloadedPlaylist.length() == 0)
            {
                reloadedPlaylist = null;
                sleepOnBadPlaylist(i + 1);
            }
            else
            {
                break;
            }
        }
        return reloadedPlaylist;
    }

    /**
     * Checks some params and performs some operations if nessecary
     * 
     * @param retryNumber The number of times an attempt to download the playlist has been made
     */
    synchronized private void checkParams(int retryNumber)
    {
        // A 404 still present at the halfway attempt (20 of 40) asks for a failover. This happens
        // at most once per getPlaylistData call, and the 8 s limit may refuse it.
        if (mHttpLoader.getLastHttpResponseCode() == 404 && retryNumber == MAX_DOWNLOAD_RETRIES / 2)
        {
            LogManager.log(TAG, "Primary/backup switch requested by playlist thread");
            forcePrimaryBackupSwitch();
        }

        if (mForcePlaylistSwitch)
        {
            LogManager.log(TAG, "Primary/backup switch executed by playlist thread and ordered by segment thread");
            mSegmentsDownloader.switchPrimaryBackupStreams();
            // The flag is cleared under the lock that forcePrimaryBackupSwitch takes, so a request
            // made during the switch waits and is seen at the next attempt.
            mForcePlaylistSwitch = false;
        }
    }

    /**
     * Sleeps on bad playlist download
     * 
     * @param retryNumber The number of times an attempt to download the playlist has been made
     */
    private void sleepOnBadPlaylist(int retryNumber)
    {
        String message = "Failed to load variant playlist: " + mSegmentsDownloader.getPlaylistPath()
            + ". Number of retries: " + retryNumber + ". Last HTTP code: " + mHttpLoader.getLastHttpResponseCode();
        LogManager.error(TAG, message);
        // An interrupt is only logged, and the retry loop goes on.
        try
        {
            sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public int getStreamDuration()
    {
        return mStreamDuration;
    }
}
