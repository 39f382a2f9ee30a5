/*
 * Keeps an HLS media playlist and hands out its segments one at a time in order, deciding after
 * every reload which segment comes next. The constructor builds a downloader thread and a
 * processing thread around this object, and start() launches them. reloadPlaylist recomputes
 * mCurrentSegmentIndex from the new playlist text, and getNextMediaSegment returns the segment at
 * that index and advances it. A seek stores its target in mSeekingSegmentIndex, which the next
 * getNextMediaSegment applies. mLock guards the playlist and both indexes, and the primary/backup
 * flag chooses which variant URL getPlaylistPath returns.
 */
package com.akamai.amp.media.hls;

import android.util.Log;

import com.akamai.amp.utils.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SegmentsDownloader
{    
    private static final String TAG = "AMP SegmentsDownloader";

    private ArrayList<AudioGroupInfo> mAudioTracks = null;
    /**
     * Chooses the URL that getPlaylistPath returns; switchPrimaryBackupStreams toggles it only
     * when a backup URL exists.
     */
    private boolean mWorkingWithPrimary = true;

    private PlayListParser mPlaylist = null;
    /**
     * Set to false when reloadPlaylist receives text equal, ignoring case, to the current content,
     * and set to true on any other reload.
     */
    private boolean mPlaylistChanged = true;
    /**
     * True until the first reload that yields segments; it chooses between the initial placement
     * branch (resume or start position) and the continuation branch of reloadPlaylist.
     */
    private boolean mFirstlyLoaded = true;
    /**
     * Set by switchPrimaryBackupStreams and cleared by the next getNextMediaSegment, which forces
     * a discontinuity on that one segment.
     */
    private boolean mNextSegmentIsFromSwitch = false;
    /**
     * Together with the media sequence below, records the last segment handed out, so a later
     * reload can find where to continue.
     */
    private String mLastDownloadedSegmentUrl = null;
    private long mLastDownloadedSegmentMediaSequence = 0;
    /**
     * Index into mPlaylist.items() of the next segment to hand out; -1 means no position, which
     * makes hasNextMediaSegment return false.
     */
    private int mCurrentSegmentIndex = -1;
    /**
     * Pending seek target, -1 when none; getNextMediaSegment moves the current index here and
     * clears it.
     */
    private int mSeekingSegmentIndex = -1;
    /**
     * Side-effect outputs of getSeekingSegmentIndex: the summed start of the chosen segment and
     * the remainder of the position inside it, both in seconds.
     */
    private int mSegmentOffset;
    private int mSeekOffset;
    private boolean mCreateForUnitTesting = false; //for unit testing purposes only
    /**
     * Media sequence to resume after; only the first reload reads it.
     */
    private int mLastPlayedSegmentSequence = -1;
    /**
     * Requested start position in seconds; the first reload consumes it and resets it to -1.
     */
    private int mStartPosition = -1;
    private int mStartPositionOffset = 0;
    private int mTempStartPositionOffset = 0;

    /**
     * Last DVR position reported by getPosition, used to smooth jitter; -1 means none yet.
     */
    private int mLastDVRPositionReturned = -1;

    /**
     * A reentrant lock is required because locked methods call other locking methods on the same
     * thread, for example getNextMediaSegment calls hasNextMediaSegment and executeSeekAction
     * calls getSeekingSegmentIndex.
     */
    private final Lock mLock = new ReentrantLock();

    private String mPrimaryPlaylistUrl;
    private String mBackupPlaylistUrl;
    private Hashtable<String,String> mCookies;

    private MemoryBufferProcessor mProcessor;
    private SegmentsDownloaderThread mSegmentsDownloaderThread;
    public SegmentProcessingThread mSegmentProcessingThread;

    /**
     * The threads are only created here; nothing runs until start(). offset seeds the temporary
     * start offset and startPositionOffset the persistent one.
     */
    public SegmentsDownloader(MemoryBufferProcessor processor, String primaryVariantUrl,
                              String backupVariantUrl, Hashtable<String,String> cookies,
                              PlayListParser lastPlaylist, int offset, int startPositionOffset,
                              ArrayList<AudioGroupInfo> audioTracks, int seekingSegmentIndex)
    {
        mAudioTracks = audioTracks;

        if(mAudioTracks != null)
        {
            for (int i = 0; i < mAudioTracks.size(); i++)
            {
                Log.d(TAG, "Audio track: " + mAudioTracks.get(i).getName() + ", url: " + mAudioTracks.get(i).getUri());
            }
        }

        if(lastPlaylist != null)
        	mPlaylist = new PlayListParser(lastPlaylist);
        else
			mPlaylist = new PlayListParser();

        mPrimaryPlaylistUrl = primaryVariantUrl;
        mBackupPlaylistUrl = backupVariantUrl;
        mCookies = cookies;
        mProcessor = processor;
        mTempStartPositionOffset = offset;
        mStartPositionOffset = startPositionOffset;
        mSeekingSegmentIndex = seekingSegmentIndex;
        
        LogManager.log(TAG, "Segments Downloader started. Primary: " + mPrimaryPlaylistUrl + ", Backup: " + mBackupPlaylistUrl);
        
        mSegmentsDownloaderThread = new SegmentsDownloaderThread(this);
        mSegmentProcessingThread = new SegmentProcessingThread(this);        
    }

    /**
     * A negative startPosition leaves mStartPosition at its current value; the stored values take
     * effect on the first reloadPlaylist. In unit-testing mode the threads are never started.
     */
    public void start(int lastPlayedItemMediaSequence, int dvrPosition, int startPosition, boolean workingWithPrimary)
    {
        if(startPosition >= 0)
            mStartPosition = startPosition;

        mWorkingWithPrimary = workingWithPrimary;
        mLastPlayedSegmentSequence = lastPlayedItemMediaSequence;
        mLastDVRPositionReturned = dvrPosition;

        if(!mCreateForUnitTesting)
        {
            mSegmentsDownloaderThread.start();
            mSegmentProcessingThread.start();
        }
    }

    public int getStreamDuration()
    {
        return mPlaylist.getDuration();
    }

    public int getClientBandwidth()
    {
        return mSegmentProcessingThread.getClientBandwidth();
    }

    public long getNumberOfBytesDownloaded()
    {
        // Sums the byte counters of both threads.
        return (mSegmentProcessingThread.getNumberOfBytesDownloaded() + mSegmentsDownloaderThread.getNumberOfBytesDownloaded());
    }

    public boolean isPlayingPrimary()
    {
        return mWorkingWithPrimary;
    }

    public boolean isFailoverAvailable()
    {
        return mBackupPlaylistUrl != null;
    }

    public int getSeekingSegmentIndex()
    {
        return mSeekingSegmentIndex;
    }

    /**
     * Each join waits at most 250 ms, so a thread can still be running when this returns.
     */
    void stop()
    {
        try
        {
            if (mSegmentsDownloaderThread != null)
            {
                LogManager.log(TAG, "Stopping mSegmentsDownloaderThread");
                mSegmentsDownloaderThread.stopThread();
                mSegmentsDownloaderThread.join(250);
                LogManager.log(TAG, "The mSegmentsDownloaderThread is stopped");
            }

            if (mSegmentProcessingThread != null)
            {
                LogManager.log(TAG, "Stopping mSegmentProcessingThread");
                mSegmentProcessingThread.stopThread();
                mSegmentProcessingThread.join(250);
                LogManager.log(TAG, "The mSegmentProcessingThread is stopped");
            }
        }
        catch(InterruptedException e)
        {
            Log.e(TAG, "stopDownloader: " + e.getMessage()); 
        }
    }

    /**
     * Counts segments from the current index to the end, for example 10 items with index 7 give 3;
     * 0 while the index is -1.
     */
    public int getNumberOfSegmentsInQueue()
    {
        if(mCurrentSegmentIndex != -1)
            return (mPlaylist.items().size() - mCurrentSegmentIndex);    
        else
            return 0;        
    }

    /** Seeks using the given duration for non-live streams and the duration before the live segments otherwise. */
    public SeekResult octoSeekTo(int position, boolean isLive, int octoDuration)
    {
        if (isLive)
        {
            int segmentsBeforeLiveDuration = getSegmentsBeforeLiveDuration();
            // For live streams the upper bound excludes the duration of the last three segments.
            if ((position < 0) || (position > segmentsBeforeLiveDuration))
            {
                Log.e(TAG, "Invalid position: " + position + ". Segments before live duration: " + segmentsBeforeLiveDuration);
                return null;
            }
        }
        else
        {
            if ((position < 0) || (position > octoDuration))
            {
                Log.e(TAG, "Invalid position: " + position + ". Stream Duration: " + octoDuration);
                return null;
            }
        }

        return executeSeekAction(position);
    }

    public SeekResult seekTo(int position)
    {
        if(isInvalidPosition(position))
            return null;

        return executeSeekAction(position);
    }

    /**
     * Valid positions run from 0 to the duration, both inclusive; the duration depends on whether
     * the stream is live.
     */
    private boolean isInvalidPosition(int position)
    {
        int duration = getDuration();
        boolean isInvalidPosition = (position < 0) || (position > duration);

        if(isInvalidPosition)
            Log.e(TAG, "Invalid position: " + position + ". Duration: " + duration);

        return isInvalidPosition;
    }

    private int getDuration()
    {
        if(isLive())
            return getSegmentsBeforeLiveDuration();
        else
            return getStreamDuration();
    }

    /**
     * Under mLock, finds the segment for the position, cancels the download in flight and moves
     * the current index there. Example: durations 10, 10, 10 and position 25 give index 2,
     * mSegmentOffset 20 and mSeekOffset 5, so the result carries Offset 20. mSeekingSegmentIndex
     * stays set so the next getNextMediaSegment resets the cancel flag.
     */
    public SeekResult executeSeekAction(int position)
    {
        SeekResult seekResult = null;

        try
        {
            mLock.lock();
            mSeekingSegmentIndex = getSeekingSegmentIndex(position);

            mSegmentProcessingThread.cancelCurrentDownload();

            mCurrentSegmentIndex = mSeekingSegmentIndex;
            Log.d(TAG, "Seeking - CurrentSegment: " + mCurrentSegmentIndex);

            // Negative when no segment matched, for instance an empty playlist, or a live playlist
            // of two segments where clamping to count minus 3 gives -1.
            if(mCurrentSegmentIndex < 0)
            {
                Log.e(TAG, "seekTo failed");
                mSeekingSegmentIndex = -1;
                return seekResult;
            }

            seekResult = new SeekResult();

            MediaSegmentsInfo segment = mPlaylist.items().get(mCurrentSegmentIndex);
            segment.setOffset(mSeekOffset);
            segment.setSegmentAfterSeek(true);

            seekResult.SegmentUrl = segment.getUrlKey();
            seekResult.Offset = mSegmentOffset;

            // Clearing the DVR memory keeps getPosition from smoothing the new position toward the
            // one before the seek.
            mLastDVRPositionReturned = -1;
            mTempStartPositionOffset = 0;
            LogManager.log(TAG, "Seeking position: " + position + " mCurrentSegmentIndex: " + mCurrentSegmentIndex + "  mSeekOffset " + mSeekOffset + " " + seekResult.SegmentUrl);
        }
        finally
        {
            mLock.unlock();
        }

        return seekResult;
    }

    /**
     * Live means the playlist is neither complete nor an event playlist.
     */
    public boolean isLive()
    {
        return !mPlaylist.isComplete() && !mPlaylist.isEvent();
    }

    /**
     * Returns null when no segment is available at the current index. The pending seek index
     * overrides the current index before the fetch.
     */
    public MediaSegmentsInfo getNextMediaSegment()
    {
        MediaSegmentsInfo segment = null;

        // The check runs under mLock, so a playlist reload cannot move the index between the check
        // and the fetch.
        mLock.lock();
        
        try
        {        
            if(!hasNextMediaSegment())
                return segment;

            if(mSeekingSegmentIndex != -1)
            {
                if (mCurrentSegmentIndex != mSeekingSegmentIndex)
                    mCurrentSegmentIndex = mSeekingSegmentIndex;

                mSegmentProcessingThread.resetCancelDownload();
                mSeekingSegmentIndex = -1;
            }

            segment = mPlaylist.items().get(mCurrentSegmentIndex);

            // Advancing and recording the sequence and URL lets reloadPlaylist continue after this
            // segment.
            mCurrentSegmentIndex++;
            mLastDownloadedSegmentMediaSequence = segment.getMediaSequence();
            mLastDownloadedSegmentUrl = segment.getUrlKey();

            // after a primary-backup switch the next segment may be unrelated to the previous one,
            // so a discontinuity is forced
            if(mNextSegmentIsFromSwitch)
            {
                LogManager.log(TAG, "Next segment is from switch: forcing discontinuity");
                segment.setForceDiscontinuity(true);
                mNextSegmentIsFromSwitch = false;
            }    
        }
        finally
        {
            mLock.unlock();
        }

        return segment;
    }

    /**
     * Synchronizes on the object monitor, not on mLock.
     */
    public synchronized void switchPrimaryBackupStreams()
    {
        if(mBackupPlaylistUrl != null)
        {
            mWorkingWithPrimary = !mWorkingWithPrimary;

            if(mSegmentsDownloaderThread != null)
                mSegmentsDownloaderThread.forcePlaylistUpdate();

            mNextSegmentIsFromSwitch = true;
            LogManager.log(TAG, "switchPrimaryBackup. Working with primary: " + mWorkingWithPrimary);
        }
        else
        {
            // No backup available: always work with primary.
            mWorkingWithPrimary = true;
        }
    }

    /**
     * Asks the downloader thread both to switch variants and to refresh the playlist.
     */
    public void reportSegmentDownloadIssues()
    {
        if (mSegmentsDownloaderThread != null)
        {
            mSegmentsDownloaderThread.forcePrimaryBackupSwitch();
            mSegmentsDownloaderThread.forcePlaylistUpdate();
        }
    }

    /**
     * False for a missing or empty playlist, an unset index (-1), or an index past the last item.
     */
    public boolean hasNextMediaSegment()
    {
        mLock.lock();

        try
        {
            if((mPlaylist == null) || (mPlaylist.items() == null) || (mPlaylist.items().size() == 0) ||
               (mCurrentSegmentIndex == -1) || (mCurrentSegmentIndex >= mPlaylist.items().size()))
            {
                return false;
            }
        }
        finally
        {
            mLock.unlock();
        }

        return true;
    }

    public boolean isPlaylistComplete()
    {
        return ((mPlaylist != null) && mPlaylist.isValid() && mPlaylist.isComplete());
    }

    /**
     * Returns true when the playlist is usable with a next index and false otherwise. Identical
     * text returns true at once, without the lock and without moving the index.
     */
    public boolean reloadPlaylist(String url, String data)
    {
        if ((mPlaylist != null) && (mPlaylist.getContentData() != null) && (mPlaylist.getContentData().equalsIgnoreCase(data)))
        {
            mPlaylistChanged = false;
            return true;
        }
        
        mLock.lock();

        mPlaylistChanged = true;
        // Resetting the index under the lock makes concurrent callers see no next segment until a
        // new index is set; on an invalid or empty load it stays -1.
        mCurrentSegmentIndex = -1;

        try
        {
            mPlaylist.load(url, data, mCookies);

            if((!mPlaylist.isValid()) || (mPlaylist.items().size() == 0))
                return false;

            int segmentCount = mPlaylist.items().size();
            // Continuation: with a nonzero media sequence, the first segment whose sequence is
            // greater than the last downloaded one is chosen. Example: last 105 and new sequences
            // 103 to 108 give index 3, the segment numbered 106. Without a media sequence the
            // matching URL is found and the segment after it is taken, which can equal the item
            // count.
            if(!mFirstlyLoaded)
            {   
                int i = 0;
                while(i < segmentCount)
                {
                    MediaSegmentsInfo segment = mPlaylist.items().get(i);

                    if (mPlaylist.getMediaSequence() != 0)
                    {
                        if(segment.getMediaSequence() > mLastDownloadedSegmentMediaSequence)
                        {
                            mCurrentSegmentIndex = i;
                            break;
                        }
                    }
                    else
                    {
                        String segName = segment.getUrlKey();
                        if (segName.equalsIgnoreCase(mLastDownloadedSegmentUrl))
                        {
                            mCurrentSegmentIndex = i + 1;
                            break;
                        }
                    }

                    i++;
                }

                // When nothing matched, a live stream restarts three segments from the end, for
                // example index 5 of 8, while other streams restart at 0.
                if(mCurrentSegmentIndex == -1)
                {
                    if(isLive())
                    {
                        if (segmentCount > 3)
                            mCurrentSegmentIndex = segmentCount - 3;
                        else
                            mCurrentSegmentIndex = 0;
                    }
                    else
                        mCurrentSegmentIndex = 0;
                }
            }
            else
            {
                boolean switchToBegin = true;

                // The loop does not break, so the last match wins. A match on the final item
                // counts only for non-live streams, where the index then equals the count and
                // nothing remains to play.
                if (mLastPlayedSegmentSequence != -1)
                {
                    for(int i=0; i<segmentCount; i++)
                    {
                        if (mPlaylist.items().get(i).getMediaSequence() == mLastPlayedSegmentSequence)
                        {
                            if (i < segmentCount - 1)
                            {
                                mCurrentSegmentIndex = i+1;
                                switchToBegin = false;
                            }
                            else
                            {
                                if(!isLive())
                                {
                                    mCurrentSegmentIndex = i+1;
                                    switchToBegin = false;
                                }
                            }
                        }
                    }
                }

                // A start position inside the duration overrides the resume point; it is used once
                // and then cleared, even when it is out of range.
                if (mStartPosition != -1)
                {
                    if(mStartPosition < mPlaylist.getDuration())
                    {
                        mCurrentSegmentIndex = getSeekingSegmentIndex(mStartPosition);
                        if(mCurrentSegmentIndex < 0)
                            mCurrentSegmentIndex = 0;

                        // Both start offsets become the start time of the chosen segment, and that
                        // segment receives the seek remainder.
                        mTempStartPositionOffset = mPlaylist.items().
                                                    get(mCurrentSegmentIndex).getPosition();

                        mStartPositionOffset = mTempStartPositionOffset;
                        mPlaylist.items().get(mCurrentSegmentIndex).setOffset(mSeekOffset);

                        switchToBegin = false;
                    }

                    mStartPosition = -1;
                }

                LogManager.log(TAG, "Switch to begin...");

                // Falls back to the beginning, or to three segments from the live edge, and marks
                // that segment as following a seek.
                if(switchToBegin)
                {
                    if(isLive())
                    {
                        if(segmentCount > 3)
                            mCurrentSegmentIndex = segmentCount - 3;
                        else
                            mCurrentSegmentIndex = 0;
                    }
                    else
                        mCurrentSegmentIndex = 0;

                    mPlaylist.items().get(mCurrentSegmentIndex).setSegmentAfterSeek(true);
                }

                mFirstlyLoaded = false;
            }

            if (mCurrentSegmentIndex != -1)
                return true;
            else
            	LogManager.log(TAG, "Invalid playback");
        }
        finally
        {
            mLock.unlock();
        }
        
        return false;
    }

    public boolean isPlaylistChanged()
    {
        return mPlaylistChanged;
    }

    public Hashtable<String,String> getCookies()
    {
        return mCookies;
    }

    public String getPlaylistPath()
    {
        return mWorkingWithPrimary ? mPrimaryPlaylistUrl : mBackupPlaylistUrl;
    }

    /**
     * Returns the last segment's duration rounded with Math.round.
     */
    public int getLastSegmentDuration()
    {
        return Math.round(mPlaylist.items().
                get(mPlaylist.items().size() - 1).getDuration());
    }

    public MemoryBufferProcessor getBufferProcessor()
    {
        return mProcessor;
    }

    /**
     * Looks up the segment in the current playlist, then in at most two earlier playlists reached
     * through getLastPlaylist.
     */
    public PositionResult getPosition(String currentSegment, int unused)
    {
        mLock.lock();
        PositionResult result = new PositionResult();
        PlayListParser parser;
        boolean result_found = true;
        int segmentPosition = 0;
        int segmentDuration = 0;
        
        MediaSegmentsInfo segment = null;

        try
        {
        	segment = mPlaylist.getItemByUrl(currentSegment);

        	if(segment == null)
            {
        		parser = mPlaylist.getLastPlaylist();
            	if(parser != null)
            		segment = parser.getItemByUrl(currentSegment);
            }
            
            else
            	parser = mPlaylist;
            	
            if(parser != null && segment == null)
            {
            	parser = parser.getLastPlaylist();
            	if(parser != null)
            		segment = parser.getItemByUrl(currentSegment);
            }
        
            if(segment != null)
            {
                segmentDuration = Math.round(segment.getDuration()); 
                segmentPosition = segment.getPosition();
            }
            else
            	result_found = false;


            Date date = new Date();
            
            if(result_found){
            	if(mLastDVRPositionReturned == -1)
            		mLastDVRPositionReturned = segmentPosition;
            		
            	// Smoothing keeps the last reported position while the new one stays within one
            	// segment duration. Example: last 40, duration 10, new 46 gives 40; new 52 differs
            	// by 12, so 52 is reported and stored.
            	if (Math.abs(mLastDVRPositionReturned - segmentPosition) <= segmentDuration)
            		segmentPosition = mLastDVRPositionReturned;
            	else
            		mLastDVRPositionReturned = segmentPosition;
            	
            	result.setPositionInDVR(segmentPosition); 
            	// For live streams the date is now minus the distance to the live window, in
            	// seconds. Example: before-live duration 120 and position 100 give now minus 20000
            	// ms; negative distances clamp to now.
            	if(isLive())
                {
                    int currentPosition = getSegmentsBeforeLiveDuration() - segmentPosition;
                    if (currentPosition < 0)
                        currentPosition = 0;
                    else
                        currentPosition *= 1000;
                    result.setPositionAsDate(new Date(date.getTime() - currentPosition));
                }
                else
                    result.setPositionAsDate(date);
            	
            	
            }else{
            	// When the segment is unknown, a live stream reports the start of the DVR window.
            	if(isLive())
            		result.setPositionAsDate(new Date(date.getTime() - (getSegmentsBeforeLiveDuration() * 1000)));
            	else
            		result.setPositionAsDate(date);
            }
        }
        finally
        {
            mLock.unlock();
        }

        return result;
    }

    public void setCreateForUnitTesting()
    {
        mCreateForUnitTesting = true;
    }

    /**
     * Walks cumulative rounded durations and also writes mSegmentOffset and mSeekOffset for the
     * caller. An empty playlist returns -1 before those fields are touched, and a position past
     * the summed durations returns -1 as well.
     */
    private int getSeekingSegmentIndex(int position)
    {
        if((mPlaylist == null) || (mPlaylist.items() == null) || (mPlaylist.items().size() == 0))
            return -1;

        mSegmentOffset = 0; 
        try
        {
            mLock.lock();

            int segmentCount = mPlaylist.items().size();

            if (position == getStreamDuration())
            {
                // At the exact end a live stream goes to three segments from the end, which is
                // negative with fewer than three segments.
                if(isLive())
                    return segmentCount - 3;
                else
                {
                    // The last segment: its start is the segment offset, the rest the seek offset
                    mSegmentOffset = mPlaylist.items().get(segmentCount - 1).getPosition();
                    mSeekOffset = position - mSegmentOffset;
                    return segmentCount - 1;
                }
            }

            for(int i = 0; i < segmentCount; i++)
            {
                MediaSegmentsInfo segment = mPlaylist.items().get(i);
                int currentSegmentDuration = Math.round(segment.getDuration());
                if (mSegmentOffset + currentSegmentDuration > position)
                {
                    mSeekOffset = 0;
                    // Live positions near the edge clamp to count minus 3 and keep a seek offset
                    // of 0.
                    if(isLive() && i > segmentCount - 3)
                        i = segmentCount - 3; 
                    else
                        mSeekOffset = position - mSegmentOffset;

                    Log.d(TAG, "seekTo segment: " + i + ", offset(s): " + mSeekOffset);
                    return i;
                }

                mSegmentOffset += currentSegmentDuration;
            }
        }
        finally
        {
            mLock.unlock();
        }

        return -1;
    }

    /**
     * Searches only the current playlist and returns -1 when the URL is not there.
     */
    public int getMediaSequenceForSegment(String segmentUrl)
    {
        int mediaSequence = -1;

        mLock.lock();

        try
        {
            MediaSegmentsInfo segment = mPlaylist.getItemByUrl(segmentUrl);
            if(segment == null)
                return mediaSequence;

            mediaSequence = segment.getMediaSequence();
        }
        finally
        {
            mLock.unlock();
        }

        return mediaSequence;
    }

    public int getSegmentsBeforeLiveDuration()
    {
        PlayListParser parser;
        int result;
        int segmentsDuration = 0;

        mLock.lock();

        try
        {            
            // When the current playlist has no items, up to two earlier playlists are tried; with
            // none usable the result is 0.
            if(mPlaylist.items() == null)
            {
                parser = mPlaylist.getLastPlaylist();
                if(parser == null)
                    return 0;

                if(parser.items() == null)
                {
                    parser = parser.getLastPlaylist();
                    if(parser == null || parser.items() == null)
                        return 0;
                }
            }
            else
                parser = mPlaylist;

            MediaSegmentsInfo segment;
            int segmentCount = parser.items().size();
            int i_offsetforlive;
            // Sums the last three segments, or all of them when there are two or fewer. Example:
            // total 60 with six 10-second segments gives 30.
            if (segmentCount > 2)
                i_offsetforlive = segmentCount - 3;
            else
                i_offsetforlive = 0;
            for(int i = i_offsetforlive; i < segmentCount; i++)
            {
                segment = parser.items().get(i);
                // The compound assignment converts each running sum back to int and drops the
                // fraction at every step.
                segmentsDuration += segment.getDuration();
            }
            
            result = parser.getDuration() - segmentsDuration;        
        }
        finally
        {
            mLock.unlock();
        }

        return result;
    }

    public int getStartPositionOffset()
    {
        return mStartPositionOffset;
    }

    public int getTempStartPositionOffset()
    {
        return mTempStartPositionOffset;
    }

    /**
     * Returns the same parser object that reloadPlaylist loads under mLock.
     */
    public PlayListParser getPlaylist()
    {
        return mPlaylist;
    }
}
