package com.akamai.amp.media.decoder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.akamai.amp.media.mute.IMuteable;
import com.akamai.amp.media.mute.MuteHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class MediaEngineAudioWorker implements IMediaEngineWorker, IMuteable
{
	private String TAG = "MediaEngineAudioWorker";
	private Object syn = new Object();
	private MediaEngine _parent;
	private boolean _isMaster;
	private boolean _finished;
	private MediaCodec _codec;
	private ByteBuffer[] _codecInputBuffers;
	private ByteBuffer[] _codecOutputBuffers;
	private BufferManager _bufferManager;
	private int _inIndex;
	private MediaBuffer _buffer;
	private boolean _rebuffering;
	private TSExtractor _tsExtractor;
	private AudioTrack _audioTrack;
	private static int _bufferType = MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO;
	private long _submittedBytes;
	private int _frameSize = 4;
	private int _bufferSize;
	private int _channels = 2;
	private int _sampleRate;
	private int _lastNumberOfChannels = -1;
	private int _lastSampleRate = -1;
	private long _timeOffsetForRawAACUs = 0;
	private int _audioSessionId = -1;
	private long _audioTrackLatencyUs = 0;

	private static final long MAX_AUDIO_TIMESTAMP_OFFSET_US = 10 * 1000000; // 10 seconds
	private static final long MAX_AUDIO_TRACK_LATENCY_US = 10 * 1000000; // 10 seconds
	private static final long MIN_BUFFER_DURATION_US = 250000L;
	private static final long MAX_BUFFER_DURATION_US = 750000L;
	private static final long MICROS_PER_SECOND = 1000000L;
	private static final int MIN_TIMESTAMP_SAMPLE_INTERVAL_US = 500000;
	private static final int BUFFER_MULTIPLICATION_FACTOR = 4;
	private static final int MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US = 30000;
	private static final int MAX_PLAYHEAD_OFFSET_COUNT = 10;

	private long _audioTrackResumeSystemTimeUs;

	private boolean _playheadReady = false;
	private long _lastRawPlaybackHeadPosition = 0;
	private long _rawPlaybackHeadWrapCount = 0;
	private long _lastPlayheadSampleTimeUs = 0;
	private final long[] _playheadOffsets = new long[MAX_PLAYHEAD_OFFSET_COUNT];
	private int _nextPlayheadOffsetIndex = 0;
	private int _playheadOffsetCount = 0;
	private long _smoothedPlayheadOffsetUs = 0;
	private long _lastTimestampSampleTimeUs = 0;
	private long _audioTrackStartMediaTimeUs = -1;
	private long _lastReportedCurrentPositionUs = Long.MIN_VALUE;
	private final AudioTimestampCompat _audioTimestampCompat;
	private Method _audioTrackGetLatencyMethod;
	private boolean _wasPaused = false;
	private boolean _audioTimestampSet;

	public MediaEngineAudioWorker(MediaEngine parent, boolean isMaster)
	{
		_parent = parent;
		_isMaster = isMaster;
		_bufferManager = new BufferManager();
		_inIndex = -1;
		_rebuffering = false;
		_finished = false;
		_tsExtractor = new TSExtractor();

		// Chooses between real timestamps and the playback-head-only fallback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On API levels 19 and above, we can use AudioTimestamp.
			_audioTimestampCompat = new AudioTimestampCompatV19();
		} else {
			// On older API levels, we cannot, and must use AudioTrack.getPlaybackHeadPosition.
			_audioTimestampCompat = new NoopAudioTimestampCompat();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				// Looked up by reflection. If it is absent the field stays null and the latency
				// stays 0.
				_audioTrackGetLatencyMethod = AudioTrack.class.getMethod("getLatency", (Class<?>[]) null);
			} catch (NoSuchMethodException e) {
				// There's no guarantee this method exists. Do nothing.
			}
		}

	}

	@Override
	public int getBufferType()
	{
		return _bufferType;
	}

	@Override
	public boolean isMaster()
	{
		return _isMaster;
	}

	@Override
	public void setMaster(boolean value)
	{
		_isMaster = value;
	}

	@Override
	public void doWork(int state) throws Exception
	{
		synchronized (syn)
		{
			// The master time is sampled before pausing, so the reported position reflects the
			// last played frames.
			if (state == MediaEngine.MEDIA_STATE_PAUSED)
			{
				_wasPaused = true;
				if (_isMaster && _audioTrack != null) {
					calculateMasterTime();
				}
				if (_audioTrack != null) {
					if ((_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING))
						_audioTrack.pause();
				}
				return;
			}

			if (_audioTrack != null) {
				// The track is resumed only when it is both paused and initialized.
				if ((_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
						&& (_audioTrack.getState() == AudioTrack.STATE_INITIALIZED))
					_audioTrack.play();
			}

			// If there's no current buffer try to get a new one
			if (_buffer == null)
			{
				_buffer = _bufferManager.dequeueBuffer();
				handleRebuffering();

				if (_buffer == null)
				{
					Thread.sleep(10);
					return;
				}

				Log.d(TAG, "Buffer dequeued: " + _buffer.getSegmentUrl());

				boolean formatChanged = false;
				_finished = false;
				_wasPaused = false;
				_tsExtractor.setDataSource(_buffer.getData());

				if (!_tsExtractor.hasAudioTrack())
				{
					Log.w(TAG, "No audio track found, stopping audio worker");
					// Finish worker
					_finished = true;
					_isMaster = false;
					_parent.masterIsDown = true;
					return;
				}

				MediaFormat format = selectTrack();

				if (format == null)
				{
					Log.w(TAG, "No media format extracted, stopping audio worker");
					// Finish worker
					_finished = true;
					_isMaster = false;
					_parent.masterIsDown = true;
					return;
				}

				// Raw AAC does not store PTS, so instead we must use the wall clock time in
				// the manifest. The first buffer within a discontinuity contains PTS 0, so
				// we can use the new buffer's wall clock time.
				if (_tsExtractor.isRawAAC() && _buffer.isDiscontinuity()) {
					_timeOffsetForRawAACUs = _buffer.getSegmentPosition() * MICROS_PER_SECOND;
					_tsExtractor.resetTime();
				}

				if (_lastNumberOfChannels == -1)
				{
					_lastNumberOfChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				}
				else
				{			
					if (_lastNumberOfChannels != format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
					{		
						formatChanged = true;
						_lastNumberOfChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					}
				}

				if (_lastSampleRate == -1)
				{
					_lastSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				}
				else
				{
					if (_lastSampleRate != format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
						formatChanged = true;
						_lastSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					}
				}
				
				// A new track restarts its playhead at 0, so the wrap tracking, offset smoothing
				// and timestamp state are cleared here. Track and codec are then torn down and
				// rebuilt below with the new format.
				if (formatChanged || _buffer.isDiscontinuity())
				{
					_lastRawPlaybackHeadPosition = 0;
					_rawPlaybackHeadWrapCount = 0;
					_lastPlayheadSampleTimeUs = 0;
					_nextPlayheadOffsetIndex = 0;
					_playheadOffsetCount = 0;
					_smoothedPlayheadOffsetUs = 0;
					_lastTimestampSampleTimeUs = 0;
					_audioTimestampSet = false;
					_tsExtractor.resetBaseTime();

					if (_audioTrack != null)
					{
						if (_audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
						{
							_audioTrack.stop();
						}

						_audioTrack.release();
						_audioTrack = null;
					}

					if (_codec != null)
					{
						_codec.stop();
						_codec.release();
						_codec = null;
					}					

					_inIndex = -1;
				}

				// Create decoder
				if (_codec == null)
				{
					createDecoder(format);
				}

				// Create Audio Track
				if (_audioTrack == null)
				{
					createAudioTrack(format);
				}
			}

			// Read the next sample
			if (readInputBuffer())
			{
				// Only read an output buffer from the decoder after we read data from TSExtractor
				readOutputBuffer();
			}
		}		
	}

	@Override
	public BufferManager getBufferManager()
	{
		return _bufferManager;
	}

	@Override
	public void reset()
	{
		// The parent's master readiness is cleared here too, and all timing state returns to its
		// initial values.
		synchronized (syn) {
			try {
				_inIndex = -1;
				_playheadReady = false;
				_lastRawPlaybackHeadPosition = 0;
				_rawPlaybackHeadWrapCount = 0;
				_lastPlayheadSampleTimeUs = 0;
				_nextPlayheadOffsetIndex = 0;
				_playheadOffsetCount = 0;
				_smoothedPlayheadOffsetUs = 0;
				_lastTimestampSampleTimeUs = 0;
				_audioTrackStartMediaTimeUs = -1;
				_lastReportedCurrentPositionUs = Long.MIN_VALUE;
				_submittedBytes = 0;
				_audioTimestampSet = false;

				_parent.masterIsReady = false;

				_bufferManager.clearBuffers();

				if (_buffer != null) {
					_buffer = null;
				}

				if (_codec != null) {
					try {
						_codec.stop();
					} finally {
						_codec.release();
					}
					_codec = null;
				}

				if (_audioTrack != null) {
					if (_audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
						_audioTrack.stop();
					}
					_audioTrack.release();
					_audioTrack = null;
				}

				_tsExtractor.reset();
			} catch (Exception ex) {
				Log.w(TAG, "Exception resetting the audio worker: " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				// _codec is nulled even if stop or release threw.
				_codec = null;
			}
		}
	}

	@Override
	public MediaBuffer getCurrentBuffer()
	{
		return _buffer;
	}

	@Override
	public boolean isRebuffering()
	{
		return _rebuffering;
	}

	@Override
	public boolean isFinished()
	{
		return _finished;
	}

	@Override
	public int getThreadPriority()
	{
		return Process.THREAD_PRIORITY_URGENT_AUDIO;
	}

	@Override
	public String getThreadName()
	{
		return "AUDIO MediaEngineAudioWorker";
	}

	/**
	 * Start of rebuffering is reported once per gap, and only while the worker is not finished.
	 * The end is reported on the first buffer that follows.
	 */
	private void handleRebuffering()
	{		
		if (_buffer == null)
		{
			if (!_finished)
			{
				// Didn't manage to read a buffer from the buffer manager
				if (!_rebuffering)
				{
					Log.i(TAG, "Rebuffering start");
					_rebuffering = true;
					_parent.onStartBuffering();
				}
			}
		}
		else
		{
			if (_rebuffering)
			{
				Log.i(TAG, "Rebuffering end");
				_parent.onEndBuffering();
				_rebuffering = false;
			}
		}
	}

	private MediaFormat selectTrack()
	{
		return _tsExtractor.selectTrack(TSExtractor.TRACK_AUDIO);
	}

	private void createDecoder(MediaFormat format) throws IOException
	{
		String mime = format.getString(MediaFormat.KEY_MIME);
		_codec = MediaCodec.createDecoderByType(mime);
		_codec.configure(format, null, null, 0);
		_codec.start();

		_codecInputBuffers = _codec.getInputBuffers();
		_codecOutputBuffers = _codec.getOutputBuffers();
	}

	private void createAudioTrack(MediaFormat format)
	{
		int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		// This must be set before calculateBufferSize, because durationUsToFrames reads
		// _sampleRate rather than its parameter.
		_sampleRate = sampleRate;
		int configuration = AudioFormat.CHANNEL_OUT_MONO;

		int channels = format.getInteger("channel-count");

		// Taking mono if channels == 1 else stereo
		if (channels == 1)
		{
			configuration = AudioFormat.CHANNEL_OUT_MONO;
		}
		else
		{
			// Any channel count other than 1, including more than two, gets the two-channel mask,
			// while calculateBufferSize still uses the real count.
			configuration = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
		}

		Log.i(TAG, "sample=" + sampleRate + ", channels=" + configuration);

		_bufferSize = calculateBufferSize(sampleRate, channels, configuration);

		// A track still referenced here, for example after an output format change, is released
		// before the new one is built.
		releaseAudioTrack();

		createNewAudioTrack(format, configuration);
		// Timestamps whose system time is earlier than this are rejected in sampleSync.
		_audioTrackResumeSystemTimeUs = System.nanoTime() / 1000;

		if (_audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
		{
			_audioTrack.play();
		}

		_audioSessionId = _audioTrack.getAudioSessionId();
	}

	private int calculateBufferSize(int sampleRate, int channels, int configuration) {
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, configuration, AudioFormat.ENCODING_PCM_16BIT);
		int multipliedBufferSize = minBufferSize * BUFFER_MULTIPLICATION_FACTOR;
		int bytesPerFrame = channels * 2;
		// The multiplied minimum size is clamped between 250 ms and 750 ms of 16-bit PCM, and the
		// upper bound is never below the platform minimum. At 44100 Hz stereo the bounds are 44100
		// and 132300 bytes, so a minimum of 14144 (56576 after multiplying) is used unchanged.
		int minAppBufferSize = (int) durationUsToFrames(MIN_BUFFER_DURATION_US) * bytesPerFrame;
		int maxAppBufferSize = (int) Math.max(minBufferSize, durationUsToFrames(MAX_BUFFER_DURATION_US) * bytesPerFrame);
		int bufferSize = multipliedBufferSize < minAppBufferSize ? minAppBufferSize
				: multipliedBufferSize > maxAppBufferSize ? maxAppBufferSize : multipliedBufferSize;

		Log.i(TAG, "calculateBufferSize() minBufferSize=" + minBufferSize + ", multipliedBufferSize=" + multipliedBufferSize + ", minAppBufferSize=" + minAppBufferSize + ", maxAppBufferSize=" + maxAppBufferSize + ", _bufferSize=" + _bufferSize);
		return bufferSize;
	}
	
		private void createNewAudioTrack(MediaFormat format, int channelConfig)
	{
		// After the first track, later tracks reuse the session id saved below, so the session
		// stays the same across recreations.
		if (_audioSessionId != -1) {
			_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
					channelConfig,
					AudioFormat.ENCODING_PCM_16BIT,
					_bufferSize,
					AudioTrack.MODE_STREAM,
					_audioSessionId);
		} else {
			_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
					channelConfig,
					AudioFormat.ENCODING_PCM_16BIT,
					_bufferSize,
					AudioTrack.MODE_STREAM);
		}

		// A new track does not inherit the previous mute state, so it is reapplied here.
		MuteHelper.setCurrentMuteState(this);

	}

	private void releaseAudioTrack()
	{
		if (_audioTrack != null)
		{
			Log.e(TAG, "AUDIO TRACK STILL ALIVE: releasing instance");
			_audioTrack.release();
			_audioTrack = null;
			Log.e(TAG, "AUDIO TRACK is null");
		}		
	}

	private boolean readInputBuffer()
	{
		boolean readOutput = true;

		if (_inIndex == -1)
		{
			// Waits up to 10 ms. An index that got no sample stays held and is filled with the
			// next one, from this segment or the next.
			_inIndex = _codec.dequeueInputBuffer(10000);
		}

		if (_inIndex >= 0)
		{						
			ByteBuffer buffer = _codecInputBuffers[_inIndex];
			buffer.clear();

			int sampleSize = _tsExtractor.readSampleData(buffer, 0);

			// A negative size means this segment is used up. The worker finishes only if it was
			// the last segment; otherwise doWork dequeues the next one.
			if (sampleSize < 0)
			{				
				_finished = _buffer.isLastSegment();
				_buffer = null;
			}
			else
			{
				long presentationTimeUs = _tsExtractor.getSampleTime();
				if (sampleSize > 0)
				{
					_codec.queueInputBuffer(_inIndex, 0, sampleSize, presentationTimeUs, 0);
					_inIndex = -1;
				} else {
					// Don't read the output buffer at this iteration
					readOutput = false;
				}
				_tsExtractor.advance();
			}
		}

		return readOutput;
	}

	private void readOutputBuffer()
	{
		BufferInfo info = new BufferInfo();
		int outputBufIndex = _codec.dequeueOutputBuffer(info, 10000);
		if (outputBufIndex >= 0)
		{
			// Start time of this decoded chunk, assuming _frameSize bytes per frame. For example,
			// 4096 bytes / 4 = 1024 frames, which at 44100 Hz is 23219 us before
			// presentationTimeUs.
			long bufferStartTime = info.presentationTimeUs - framesToDurationUs(info.size / _frameSize);
			// Set only once. Only reset() puts it back to -1; a discontinuity does not.
			if (_audioTrackStartMediaTimeUs == -1) {
				// Use the buffer start time to calculate _audioTrackStartMediaTimeUs
				_audioTrackStartMediaTimeUs = Math.max(0, bufferStartTime);
			}
			ByteBuffer buf = _codecOutputBuffers[outputBufIndex];
			byte[] chunk = new byte[info.size];
			buf.get(chunk);
			buf.clear();
			if (chunk.length > 0)
			{
				_submittedBytes += _audioTrack.write(chunk, 0, chunk.length);
			}

			if (_isMaster) {
				calculateMasterTime();
			}

			_codec.releaseOutputBuffer(outputBufIndex, false);
		}
		else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
		{
			MediaFormat format = _codec.getOutputFormat();

			Log.d(TAG, "New audio format: " + format.toString());

			if (_audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
			{
				_audioTrack.stop();
			}

			createAudioTrack(format);
			onAudioPropertiesChanged(format);
			_frameSize = _channels * 2;
		}
		else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
		{
			Log.d(TAG, "Output buffers changed");
			_codecOutputBuffers = _codec.getOutputBuffers();
			// The frame size follows _channels, which onAudioPropertiesChanged updates.
			_frameSize = _channels * 2;
		}
		else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
		{
			Log.d(TAG, "Info try again later message");
		}

		// reset() clears masterIsReady, so the master flag must be set again after it, not before.
		if (_finished)
		{
			_parent.onPlaybackFinished();
			reset();

			if (_isMaster) {
				_parent.masterIsReady = true;
			}
		}
	}

	private void onAudioPropertiesChanged(MediaFormat format)
	{
		int bitrate = 0;
		try
		{
			_channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		}
		catch (Exception e){}

		try
		{
			_sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		}
		catch (Exception e){}

		try
		{
			bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
		}
		catch (Exception e){}

		_parent.onAudioPropertiesChange(_channels, _sampleRate, bitrate);

		if (_parent.surface == null)
		{
			if (_buffer != null)
			{
				int bitrateIndex = _buffer.getBitrateIndex();
				// With no surface, the current bitrate index is still reported through the video
				// callback, using -2 for the other three values.
				_parent.onVideoPropertiesChange(-2, -2, -2, bitrateIndex);
			}
		}
	}

	private void calculateMasterTime() {
		sampleSync();
		long nowSysTimeUs = System.nanoTime() / 1000;

		long presentationTimeUs;
		// Timestamp path: the frame position at the timestamp, plus the frames elapsed since its
		// nanoTime, converted back to microseconds. At 48000 Hz, 10 ms after the timestamp adds
		// 480 frames. _wasPaused keeps this path off from a pause until the next buffer is
		// dequeued.
		if (_audioTimestampSet && !_wasPaused) {
			// Calculate the position using the timestamp (which may be in the future).
			long elapsedSinceTimestampUs = nowSysTimeUs - _audioTimestampCompat.getNanoTime() / 1000;

			long framesSinceTimestamp = durationUsToFrames(elapsedSinceTimestampUs);
			long currentFramePosition = _audioTimestampCompat.getFramePosition() + framesSinceTimestamp;
			long currentPositionUs = framesToDurationUs(currentFramePosition);
			presentationTimeUs = currentPositionUs + _audioTrackStartMediaTimeUs +
							_tsExtractor.getBaseSampleTime() * 1000 + _timeOffsetForRawAACUs;
		} else {
			if (_playheadOffsetCount == 0) {
				// The AudioTrack has started, but we don't have any samples to compute a smoothed
				// position. Use the playback head position.
				presentationTimeUs = getPlayheadPositionUs()  + _audioTrackStartMediaTimeUs +
						_tsExtractor.getBaseSampleTime() * 1000 + _timeOffsetForRawAACUs;
			} else {
				// Compute the position using the most recent smoothed offset
				// between the playback head position and the system time.
				presentationTimeUs = nowSysTimeUs + _smoothedPlayheadOffsetUs + _audioTrackStartMediaTimeUs +
						_tsExtractor.getBaseSampleTime() * 1000 + _timeOffsetForRawAACUs;
			}
			// Take the lower-bound of the position estimate, to avoid overestimating.
			presentationTimeUs -= _audioTrackLatencyUs;
		}

		// Prevent the position decreasing. This can happen if a timestamp is received, followed by a
		// sufficiently long period of time during which neither an updated timestamp or an increased
		// playback head position are received from the AudioTrack, followed by another timestamp that
		// indicates a discontinuity. The position from the timestamp can be lower than the position
		// at the start of the gap when setting it, so the timestamp corrects for the discontinuity.
		// In this case it's actually incorrect for the position to jump back because it'll be
		// followed by another jump forward when the playhead position increase is finally noticed.
		// The position could also decrease naturally if there are sufficiently long periods in which
		// neither an updated timestamp or an increased playback head position are received from the
		// AudioTrack. Remaining behind the previously set position for such cases is also correct.
		presentationTimeUs = Math.max(_lastReportedCurrentPositionUs, presentationTimeUs);
		_lastReportedCurrentPositionUs = presentationTimeUs;

		// masterSampleTime is in milliseconds, while masterSampleTimestamp is system time in
		// microseconds.
		_parent.masterSampleTime = presentationTimeUs / 1000;
		_parent.masterSampleTimestamp = System.nanoTime() / 1000;

		// The master is reported ready only once sampleSync has seen a nonzero playhead.
		if (_playheadReady)
			_parent.masterIsReady = true;
	}

	// Samples the playhead offset, the audio timestamp and the track latency
	private void sampleSync() {
		// Until the track has output a frame, no offset or timestamp is sampled and _playheadReady
		// stays false.
		long playheadPositionUs = getPlayheadPositionUs();
		if (playheadPositionUs == 0) {
			// The AudioTrack hasn't output anything yet.
			return;
		}

		_playheadReady = true;

		// Take a snapshot of the current time, which should be close in time to the playhead
		// position.
		long systemTimeUs = System.nanoTime() / 1000;

		// Generate a new smoothed offset between the system time and the playhead position
		if (systemTimeUs - _lastPlayheadSampleTimeUs
				>= MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US) {
			// Ring of up to 10 offsets between playhead time and system time, taken at least 30 ms
			// apart. Each entry is divided by the count before summing, so the result is the mean.
			// For example, offsets -900, -1200 and -600 give -300 - 400 - 200 = -900.
			_playheadOffsets[_nextPlayheadOffsetIndex] = playheadPositionUs - systemTimeUs;
			_nextPlayheadOffsetIndex =
					(_nextPlayheadOffsetIndex + 1) % MAX_PLAYHEAD_OFFSET_COUNT;
			if (_playheadOffsetCount < MAX_PLAYHEAD_OFFSET_COUNT) {
				_playheadOffsetCount++;
			}
			_lastPlayheadSampleTimeUs = systemTimeUs;
			_smoothedPlayheadOffsetUs = 0;
			for (int i = 0; i < _playheadOffsetCount; i++) {
				_smoothedPlayheadOffsetUs += _playheadOffsets[i] / _playheadOffsetCount;
			}
		}

		// The timestamp and the latency are refreshed at most every 500 ms.
		if (systemTimeUs - _lastTimestampSampleTimeUs >= MIN_TIMESTAMP_SAMPLE_INTERVAL_US)
		{
			// Sample the timestamp using getAudioTimestamp or fallback methods
			_audioTimestampSet = _audioTimestampCompat.update(_audioTrack);
			if (_audioTimestampSet) {
				// Perform sanity checks on the timestamp.
				long audioTimestampSystemTimeUs = _audioTimestampCompat.getNanoTime() / 1000;
				// Timestamps from before the latest track creation, or more than 10 s away from
				// the system time, are dropped.
				if (audioTimestampSystemTimeUs < _audioTrackResumeSystemTimeUs) {
					// The timestamp corresponds to a time before the track was most recently resumed.
					_audioTimestampSet = false;
				} else if (Math.abs(audioTimestampSystemTimeUs - systemTimeUs)
						> MAX_AUDIO_TIMESTAMP_OFFSET_US) {
					// The timestamp time base is probably wrong.
					_audioTimestampSet = false;
					Log.w(TAG, "Spurious audio timestamp: " + _audioTimestampCompat.getFramePosition() + ", "
							+ audioTimestampSystemTimeUs + ", " + systemTimeUs);
				}
			}
			if (_audioTrackGetLatencyMethod != null) {
				try {
					// Compute the audio track latency, excluding the latency due to the buffer (leaving
					// latency due to the mixer and audio hardware driver).
					_audioTrackLatencyUs =
							(Integer) _audioTrackGetLatencyMethod.invoke(_audioTrack, (Object[]) null) * 1000L
									- framesToDurationUs(_bufferSize / _frameSize);
					// Sanity check that the latency is non-negative.
					_audioTrackLatencyUs = Math.max(_audioTrackLatencyUs, 0);
					// Sanity check that the latency isn't too large.
					if (_audioTrackLatencyUs > MAX_AUDIO_TRACK_LATENCY_US) {
						Log.w(TAG, "Ignoring impossibly large audio latency: " + _audioTrackLatencyUs);
						_audioTrackLatencyUs = 0;
					}
				} catch (Exception e) {
					// The method existed, but doesn't work. Don't try again.
					_audioTrackGetLatencyMethod = null;
				}
			}
			_lastTimestampSampleTimeUs = systemTimeUs;
		}

	}

	/**
	 * Returns 0 while the sample rate is unknown, so nothing divides by zero.
	 */
	private long framesToDurationUs(long frameCount) {
		return _sampleRate > 0 ? (frameCount * MICROS_PER_SECOND) / _sampleRate : 0;
	}

	private long getPlayheadPositionUs() {
		return framesToDurationUs(getPlaybackHeadPosition());
	}

	private long getPlaybackHeadPosition() {
		// getPlaybackHeadPosition returns an unsigned 32-bit frame count in a signed int. Masking
		// with 0xFFFFFFFFL keeps counts above 2^31 positive. A smaller raw value than the last one
		// is treated as one wrap, and each wrap adds 2^32 frames. For example, last 4294967000 and
		// now 200 gives 200 + 4294967296.
		long rawPlaybackHeadPosition = 0xFFFFFFFFL & _audioTrack.getPlaybackHeadPosition();
		if (_lastRawPlaybackHeadPosition > rawPlaybackHeadPosition) {
			// The value must have wrapped around.
			_rawPlaybackHeadWrapCount++;
		}
		_lastRawPlaybackHeadPosition = rawPlaybackHeadPosition;
		return rawPlaybackHeadPosition + (_rawPlaybackHeadWrapCount << 32);
	}

	/**
	 * With _sampleRate still 0 this yields 0 frames.
	 */
	private long durationUsToFrames(long durationUs) {
		return (durationUs * _sampleRate) / MICROS_PER_SECOND;
	}

	@Override
	public void mute() {
		MuteHelper.mute(_audioTrack);
	}

	@Override
	public void unmute() {
		MuteHelper.unmute(_audioTrack);
	}

	@Override
	public void setVolume(float gain) {
		if (_audioTrack != null)
			_audioTrack.setStereoVolume(gain, gain);
	}

	private interface AudioTimestampCompat {
		long getNanoTime();

		long getFramePosition();

		boolean update(AudioTrack audioTrack);
	}

	@TargetApi(19)
	private static final class AudioTimestampCompatV19 implements AudioTimestampCompat {
		private final AudioTimestamp audioTimestamp;

		public AudioTimestampCompatV19() {
			audioTimestamp = new AudioTimestamp();
		}

		@Override
		public boolean update(AudioTrack audioTrack) {
			return audioTrack.getTimestamp(audioTimestamp);
		}

		@Override
		public long getNanoTime() {
			return audioTimestamp.nanoTime;
		}

		@Override
		public long getFramePosition() {
			return audioTimestamp.framePosition;
		}
	}

	/**
	 * update always returns false, so _audioTimestampSet is never true and the getters below are
	 * never reached from this class.
	 */
	private static final class NoopAudioTimestampCompat implements AudioTimestampCompat {
		@Override
		public boolean update(AudioTrack audioTrack) {
			return false;
		}

		@Override
		public long getNanoTime() {
			// Should never be called if didn't update.
			throw new UnsupportedOperationException();
		}

		@Override
		public long getFramePosition() {
			// Should never be called if didn't update.
			throw new UnsupportedOperationException();
		}
	}

}
