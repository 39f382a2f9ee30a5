package com.akamai.amp.media.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.akamai.exoplayer2.mediacodec.MediaCodecInfo;
import com.akamai.exoplayer2.mediacodec.MediaCodecUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaEngineVideoWorker implements IMediaEngineWorker
{
	private String TAG = "MediaEngineVideoWorker";
	
	// Types
	private static int _bufferType = MediaBuffer.MEDIA_BUFFER_TYPE_VIDEO;
	
	// Private fields
	private MediaEngine _parent = null;
	private BufferManager _bufferManager = null;
	private MediaBuffer _buffer = null;
	private boolean _isMaster = false;
	private MediaCodec _codec = null;
	private ByteBuffer[] _codecInputBuffers;
	private Surface _surface = null;
	private int _inIndex;
	private TSExtractor _tsExtractor = null;
	private boolean _rebuffering = false;
	private boolean _finished = false;
	private boolean _externalSync = false;
	/**
	 * Guards the buffer, decoder and extractor state shared by doWork and reset, which run on
	 * different threads.
	 */
	private Object syn = new Object();
	private long _currentPosition = 0;
	private long _currentStartTime;
	private long _offset;
	private long _previousPT = Long.MAX_VALUE;
	private long _consecutiveTryAgainLaterMsg = 0;	
	/**
	 * With the 2 ms output wait, this is roughly half a second of empty output polls before doWork
	 * throws.
	 */
	private static int MAX_TRY_AGAIN_LATER_CONSECUTIVE_MSGS = 250;
	private boolean _tsExtractorInitialized = false;
	private boolean _videoContentNotPresent = false;
	private boolean _isAdaptive = false;
	private int _maxHeight = 0;
	private int _maxWidth = 0;

	public MediaEngineVideoWorker(MediaEngine parent, boolean isMaster, Surface surface)
	{
		_parent = parent;
		_isMaster = isMaster;
		_surface = surface;
		_bufferManager = new BufferManager();
		_inIndex = -1;
		_rebuffering = false;
		_finished = false;
		_externalSync = true;
		_previousPT = Long.MAX_VALUE;
		_tsExtractor = new TSExtractor();
	}	
	
	public int getBufferType()
	{
		return _bufferType;
	}
	
	public boolean isMaster()
	{
		return _isMaster;
	}
	
	public void setMaster(boolean master)
	{
		_isMaster = master;
	}
	
	public void doWork(int state) throws Exception
	{
		// Volatile operations on the buffer (as done by the playout thread as well)
		// have to be synchronized
		synchronized (syn)
		{
			if (state == MediaEngine.MEDIA_STATE_PAUSED)
			{
				_externalSync = true;
				return;
			}
			// Grab a new buffer to process if the previous one has been finished
			if (_buffer == null)
			{
				// Each new segment restarts by following the master clock, resets the stall
				// counter and forces a clock re-anchor.
				_externalSync = true;
				_consecutiveTryAgainLaterMsg = 0;
				_previousPT = Long.MAX_VALUE;				
				_buffer = _bufferManager.dequeueBuffer();
				// Handle re-buffering
				if (_videoContentNotPresent == false)
				{
					handleRebuffering();
				}
				if (_buffer == null)
				{					
					// Sleeps when the queue is empty to avoid a busy loop.
					Thread.sleep(10);
					return;
				}
								
				Log.d(TAG, "Buffer dequeued: " + _buffer.getSegmentUrl());
				_finished = false;
				// If it's required, extract the first video track (video MediaFormat) from the buffer
				_tsExtractor.setDataSource(_buffer.getData());
				// The current track and decoder are reused only when a segment has no format
				// change or discontinuity. Otherwise the track is selected again and the decoder
				// may be rebuilt.
				if (_tsExtractorInitialized == true
					&& _buffer.isFormatChange() == false
					&& _buffer.isDiscontinuity() == false)
				{					
					_tsExtractor.advance();
				}
				else
				{
					// Instantiate the decoder and configure it
					MediaFormat format = selectTrack();
					// No video track: report -1 properties and drop the segment. Clearing
					// _tsExtractorInitialized makes the next segment retry track selection.
					if (format == null)
					{
						Log.e(TAG, "Format is NULL");	
						onVideoPropertiesChanged(null);
						if (_buffer.isLastSegment() == true)
						{					
							_parent.onPlaybackFinished();
						}
						_parent.surface = null;
						_buffer = null;
						_videoContentNotPresent = true;
						_tsExtractorInitialized = false;
						return;
					}
					else
					{
						_videoContentNotPresent = false;
						onVideoPropertiesChanged(format);
						// Must run before createCodec, because createCodec chooses between keeping
						// and replacing the decoder based on _isAdaptive.
						validateAdaptiveSupport(format);
						_tsExtractorInitialized = true;
						createCodec(format);
					}
				}
			}
			
			// If this media engine is not the master one, then wait for the master to be ready
			if (_isMaster == false && _parent.masterIsReady == false)
			{
				Thread.sleep(10);
				return;
			}
			
			if (readInputBuffer())
			{
				readOutputBuffer();
			}
		}
	}

	private void createCodec(MediaFormat format) throws IOException
	{
		if (_isAdaptive == true)
		{
			if (_codec != null)
			{
				// Keep the existing decoder
				return;
			}
		}
		else
		{
			// Nested finally blocks clear _codec even if stop or release throws. _inIndex is reset
			// because the held slot belonged to the old decoder.
			if (_codec != null)
			{
				try
				{
					_codec.stop();
				}
				finally
				{
					try
					{
						_codec.release();
					}
					finally
					{
						_codec = null;
					}
				}
				_inIndex = -1;
			}
		}
		// Instantiate the decoder and configure it
		if (_codec == null)
		{
			createDecoder(format);
		}
	}
	
	public BufferManager getBufferManager() 
	{		
		return _bufferManager;
	}
	
	public void reset() 
	{
		synchronized (syn)
		{
			// The finally block leaves _codec null and forces track selection again, even if
			// stopping the decoder throws.
			try
			{
				_bufferManager.clearBuffers();
				if (_buffer != null)
				{
					_buffer = null;
				}
				if (_codec != null)
				{
					try
					{
						_codec.stop();
					}
					finally
					{
						_codec.release();
					}
					_codec = null;
				}
				_inIndex = -1;
				_currentPosition = 0;
				_consecutiveTryAgainLaterMsg = 0;
				_tsExtractor.reset();
				_tsExtractorInitialized = false;
			}
			catch (Exception e)
			{
				Log.w(TAG, "Exception resetting the video worker: " + e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				_codec = null;
				_tsExtractorInitialized = false;
			}
		}
	}
	
	
	public MediaBuffer getCurrentBuffer()
	{
		return _buffer;
	}
	
	public boolean isRebuffering()
	{
		return _rebuffering;
	}
	
	public boolean isFinished() 
	{
		return _finished;
	}
	
	public int getThreadPriority()
	{
		return android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY;
	}
	
	public String getThreadName()
	{
		return "VIDEO MediaEngineVideoWorker";
	}
	
	private void handleRebuffering()
	{
		if (_buffer == null)
		{
			if (_finished == false && _rebuffering == false)
			{
				Log.i(TAG, "Rebuffering start");
				_rebuffering = true;
				_parent.onStartBuffering();
			}
		}
		else
		{
			if (_rebuffering == true)
			{
				Log.i(TAG, "Rebuffering end");
				_parent.onEndBuffering();
				_rebuffering =  false;
			}
		}
	}
	
	private MediaFormat selectTrack() 
	{
		MediaFormat format = _tsExtractor.selectTrack(TSExtractor.TRACK_VIDEO);
		if (format != null)
		{
			onVideoPropertiesChanged(format);
		}		
		return format;
	}
	
	private void createDecoder(MediaFormat format) throws IOException 
	{
		String mime = format.getString(MediaFormat.KEY_MIME);
		_codec = MediaCodec.createDecoderByType(mime);	
		_codec.configure(format, _surface, null, 0);
		_codec.start();
		_codecInputBuffers = _codec.getInputBuffers();
	}

	private void validateAdaptiveSupport(MediaFormat format)
	{
		try
		{
			MediaCodecInfo decoderInfo = MediaCodecUtil.getDecoderInfo(format.getString(MediaFormat.KEY_MIME), false);
			_isAdaptive = decoderInfo != null && decoderInfo.adaptive;
		}
		catch (MediaCodecUtil.DecoderQueryException e)
		{
			// A failed decoder query counts as non-adaptive, so the decoder is rebuilt on each
			// format change.
			_isAdaptive = false;
		}
		Log.d(TAG, "Adaptive playback supported by codec: " + _isAdaptive);
	}
	
	private boolean readInputBuffer() 
	{
		boolean rc = true;
		if (_inIndex == -1)
		{
			// -1 means no input slot is held. When a segment runs out of samples, the slot already
			// dequeued stays in _inIndex and takes the first sample of the next segment.
			_inIndex = _codec.dequeueInputBuffer(2000);
		}
		if (_inIndex >= 0) 
		{
	    	ByteBuffer buffer = _codecInputBuffers[_inIndex];
	        ((Buffer) buffer).clear();
	        int sampleSize = _tsExtractor.readSampleData(buffer, 0);
	        if (sampleSize < 0) 
	        {
	        	// Only the last segment marks the worker finished. Otherwise the next doWork call
	        	// dequeues a new buffer.
	        	_finished = _buffer.isLastSegment();
	        	_buffer = null;	        	
	        } 
	        else 
	        {	        
	        	if (sampleSize > 0)
	        	{	        	
	        		_codec.queueInputBuffer(_inIndex, 0, sampleSize, _tsExtractor.getSampleTime(), 0);	        	
	        		_inIndex = -1;
	        	}
	        	else
	        	{        		
	        		// An empty sample returns false, so no output is polled on this call, and the
	        		// slot stays held for the next sample.
	        		rc = false;
	        	}
	            _tsExtractor.getSampleTime();
	            _tsExtractor.advance();
	        }
	    }
		return rc;
	}
	
    private void readOutputBuffer() throws Exception
    {
    	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    	int outIndex = _codec.dequeueOutputBuffer(info, 2000);
    	if (outIndex >= 0)
    	{
    		// We enable render flag in a priori
    		// This flag can change under certain conditions
    		boolean render = true;
    		long pts = info.presentationTimeUs / 1000;
    		try
    		{
	    		// If the master has gone down, the first worker to produce a frame takes over as
	    		// master and unblocks the others.
	    		if (_parent.masterIsDown == true)
	    		{
	    			// If master is lost, then I will be the new master
	    			_isMaster = true;
	    			_parent.masterIsDown = false;
	    			_parent.masterIsReady = true;
	    		}
	    		
	    		if (_isMaster == true || _externalSync == false)
	    		{    				
	    			// Internal sync	    		
	    			// Sleep enough time to allow frame rendering in the corresponding moment 
	    			// To calculate the time to sleep we take into account the value of pts and the current time
	    			internalSync(pts);
	    		}
	    		else
	    		{
	    			// External sync
	    			render = externalSync(pts, render);	    				    		
	    		}
    		}
    		catch (Exception e)
    		{
    			Log.e(TAG, "Read output buffer - Sync error" + e.getMessage());    			
    		}
    		if (_isMaster == true)
    		{
    			// Published so that non-master workers can measure their offset in externalSync.
    			_parent.masterSampleTime = pts;
    		}
    		// When render is false, the frame is dropped without being shown.
    		_codec.releaseOutputBuffer(outIndex, render);
    		_consecutiveTryAgainLaterMsg = 0;
    	}
    	else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
    	{
    		// New video format (resolution, ...)
    		Log.d(TAG, "New video format " + _codec.getOutputFormat());
			onVideoPropertiesChanged(_codec.getOutputFormat());
			_consecutiveTryAgainLaterMsg = 0;
        } 
    	else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
        {
        	// New buffers have been allocated
            Log.d(TAG, "Output buffers changed");
            _consecutiveTryAgainLaterMsg = 0;
        } 
    	else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
    	{
    		// TRY_AGAIN_LATER messages can happen during normal operation
    		// Most of the times one or more of these messages are received before an OUTPUT_FORMAT_CHANGED message or even an
    		// OUTPUT_BUFFERS_CHANGED message. However, if we receive a lot of consecutive TRY_AGAIN_LATER messages, 
    		// it means something went wrong while decoding
			_consecutiveTryAgainLaterMsg++;
			Log.d(TAG, "Info try again later message (" + _consecutiveTryAgainLaterMsg + ")");
			if (_consecutiveTryAgainLaterMsg > MAX_TRY_AGAIN_LATER_CONSECUTIVE_MSGS)
			{
				throw new Exception("Maximum number of INFO_TRY_AGAIN_LATER messages received from codec");
			}
		}
    	// Handle end of playback
    	if (_finished == true)
    	{    		
    		_parent.onPlaybackFinished();
    		reset();
    		// Setting masterIsReady releases any non-master worker still waiting on the master.
    		if (_isMaster == true)
    		{
    			// In order to the rest of the threads to get out of the waiting situation
    			// they may be in (if any)
    			_parent.masterIsReady = true;
    		}
    	}
    	
	}
    
    
    // "render" is a parameter that specifies whether to render or not the current frame
    // "returns" is the new "render" flag
    private boolean externalSync(long pts, boolean render) throws InterruptedException
    {
    	_currentPosition = _tsExtractor.getBaseSampleTime() + pts;
    	// We calculate the time elapsed since the last sample has been processed by the master media engine
    	long elapsed = ((System.nanoTime() / 1000) - _parent.masterSampleTimestamp);
    	// Calculate the time difference between master clock and my current position
    	// Certain precision is added to the calculations by means of dividing the
    	// instant at which the master did process the sample and the time elapsed
    	// by 1000 instead of converting both values to the same time units (needed for the substraction)
    	long diff = _currentPosition - _parent.masterSampleTime - (elapsed / 1000);
    	// From -30 to 11 ms counts as in sync. Frames further behind are dropped, and frames
    	// further ahead are delayed.
    	if (diff < -30)
    	{
    		render = externalIsBehind(diff);
    	}
    	else if (diff > 11)
    	{
    		render = externalIsAhead(render, diff);
    	}
    	else
    	{
    		externalIsSynced();
    	}
    	return render;
    }
    
    private boolean externalIsBehind(long diff)
    {
    	return false;
    }
    
    private boolean externalIsAhead(boolean render, long diff) throws InterruptedException
    {
    	// Sleep enough time to allow frame rendering in the corresponding moment 
		// To calculate the time to sleep we take into account the value of pts and diff
		// Consider 10 extra milliseconds to sleep
    	long sleepTime = 10 + diff;
    	// The wait is capped at 500 ms, and a frame that far ahead is dropped instead of shown
    	// late.
    	if (sleepTime > 500)
    	{
    		sleepTime = 500;
    		render = false;
    	}
    	Thread.sleep(sleepTime);
    	return render;
    }
    
    /**
     * Once in sync, the worker switches to its own clock for later frames. Clearing _previousPT
     * makes internalSync re-anchor on the next frame.
     */
    private void externalIsSynced() throws InterruptedException
    {    	
    	_externalSync = false;
    	_previousPT = Long.MAX_VALUE;    			
    	Thread.sleep(30);
    }
    
    private void internalSync(long pts) throws InterruptedException
    {
    	// A pts lower than the previous one re-anchors that mapping to this frame and to now.
    	// Setting _previousPT to Long.MAX_VALUE elsewhere forces the re-anchor on the next frame.
    	if (pts < _previousPT)
		{
			_offset = pts;
			_currentStartTime = System.currentTimeMillis();
		}
		// The wall clock is mapped so that a frame with this pts is due at _currentStartTime +
		// (pts - _offset). For example, with _offset 1000 and pts 1040, the frame is due 40 ms
		// after the anchor.
		long diff = pts - ((System.currentTimeMillis() - _currentStartTime) + _offset);
		// A non-master that drifts more than 150 ms either way goes back to following the master
		// clock, and this frame is released without waiting.
		if (_isMaster == false && (diff > 150 || diff < -150))
		{
			_externalSync = true;
			_previousPT = Long.MAX_VALUE;
		}
		else
		{
			// Polls in 4 ms steps, so a frame can be released up to about 4 ms after its due time.
			while (pts > (System.currentTimeMillis() - _currentStartTime) + _offset)
			{
				Thread.sleep(4);
			}    				
			_previousPT = pts;
		}
    }
    
    private void onVideoPropertiesChanged(MediaFormat format)
	{
		int bitrateIndex = 0;
		int width = 0;
		int height = 0;
		int fps = 0;
		if (_buffer != null)
		{
			bitrateIndex = _buffer.getBitrateIndex();
		}
		if (format == null)
		{
			// -1 marks a stream without video. Keys missing from a format are reported as 0.
			width = -1;
			height = -1;
			fps = -1;
		}
		else
		{			
			try
			{
				width = format.getInteger(MediaFormat.KEY_WIDTH);
			}
			catch (Exception ex)
			{
				// Do nothing
			}
			try
			{
				height = format.getInteger(MediaFormat.KEY_HEIGHT);
			}
			catch (Exception ex)
			{
				// Do nothing
			}
			try
			{
				fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
			}
			catch (Exception ex)
			{
				// Do nothing
			}
		}
		_parent.onVideoPropertiesChange(width, height, fps, bitrateIndex);
	}
}
