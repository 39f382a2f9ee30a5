package com.akamai.amp.media;

import android.content.Context;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.akamai.amp.config.AMPConfig;
import com.akamai.amp.config.AMPConfigLoader;
import com.akamai.amp.config.Config;
import com.akamai.amp.media.elements.AMPFeedLoader;
import com.akamai.amp.media.elements.DRMKey;
import com.akamai.amp.media.elements.Media;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.Source;
import com.akamai.amp.media.elements.loaders.PMDFactoryLoader;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.media.errors.IErrorBeacon;
import com.akamai.amp.media.exowrapper2.DrmScheme;
import com.akamai.amp.media.hls.httpdownloaders.HttpDownloader;
import com.akamai.amp.media.networking.IConnectionSwitchCallback;
import com.akamai.amp.media.networking.NetworkSwitchingBroadcastReceiver;
import com.akamai.amp.parser.feed.FeedParser;
import com.akamai.amp.parser.feed.MediaParser;
import com.akamai.amp.parser.utils.UtilsParser;
import com.akamai.amp.poster.Poster;
import com.akamai.amp.utils.AbortListener;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.akamai.amp.utils.autorecovery.StreamAutorecovery;
import com.akamai.exoplayer2.DefaultLoadControl;
import com.akamai.exoplayer2.Player;
import com.akamai.exoplayer2.util.AMPPreSettings;
import com.akamai.exoplayer2.util.EventLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerContainer extends FrameLayout implements AMPFeedLoader.AMPFeedLoaderListener, IErrorBeacon, IConnectionSwitchCallback, MediaController.MediaPlayerControl, IPlayerEventsListener, AbortListener
{
	public static final int MODE_NONE = 0;
	public static final int MODE_SOFTWARE = 1;
	public static final int MODE_HARDWARE = 2;
	public static final int MODE_HARDWARE_ADVANCED = 3;
	public static final int MODE_NATIVE_BASIC = 4;
	public static final int MODE_EXO = 5;
	public static final int MODE_AUTOMATIC = 10;
	private int mCurrentMode = MODE_NONE;

	private VideoPlayerView	mVideoPlayerView				= null;
	private MediaResource 	mediaResource;
	private FeedParser		mFeedParser						= null;
	private AMPConfigLoader ampConfigLoader;
	private boolean 		isRemoteConfigAvailable 		= false;


	private static final String TAG = "VideoPlayerContainer";
	/**
	 * This is static so the last poster URL survives the container, for loadLatestPoster().
	 */
	private static String latestPoster;
	/*
	 * Set to true by onPause() and back to false by onResume() and onDestroy().
	 * */
	public static boolean isAppInBackground = false;
	
	public VideoPlayerContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public VideoPlayerContainer(Context context)
	{
		super(context);
		init(context);
	}
		
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();


		//Show some SDK and device info
		Log.i("AMP SDK", "Akamai AMP SDK Android v9.0.5 is starting, using Exo v2.9.6");
		Log.i("AMP SDK", "App name: " + Utils.getApplicationName(getContext()));
		Log.i("AMP SDK", "App version: " + Utils.getApplicationVersion(getContext()));
		Log.i("AMP SDK", "Device:");
		Log.i("AMP SDK", Utils.getDeviceInfo());

	}
	
	/**
	 * Config and AMPPreSettings are process-wide singletons. Constructing any container wipes
	 * earlier config, headers, user agent and buffer settings, so set them after construction.
	 */
	private void init(Context context)
	{
		abort = false;
		Config.getConfig().clearConfig();
		AMPPreSettings.getPreSettingsInstance().flush();
		mLicenseManager = new LicenseManager(context, this);
	}

	public void setConfig(String configUrl)
	{
		isRemoteConfigAvailable = true;
		Config.getConfig().configURL = configUrl;
	}

	public void setConfigData(String jsonData)
	{
		Config.getConfig().isLocalJson = true;
		Config.getConfig().configJsonData = jsonData;
	}

	public void setConfig(AMPConfig config)
	{
		config.assignConfigToPlayer();
		Config.getConfig().isRemoteConfig = false;
	}

	private boolean abort;

	/**
	 * Without a view the flag is only stored and applied in onMediaResourceReady().
	 * abortActionCompleted() clears it and tears the view down.
	 */
	public void abortPlayback(boolean set)
	{
		this.abort = set;
		if (mVideoPlayerView != null) queueAbortRequest();
	}

	public VideoPlayerView getVideoPlayer()
	{
		// The error is only logged, and null is still returned before the view exists.
		if ( mVideoPlayerView == null) {
			String msg = "The call to getVideoPlayer() should be done after VideoPlayerContainerCallback().onVideoPlayerCreated() has being fired, not before";
			LogManager.error(TAG, msg);
		}
		return mVideoPlayerView;
	}

	public boolean isVideoPlayerViewAvailable()
	{
		return mVideoPlayerView != null;
	}

	public VideoPlayerView getAudioPlayer()
	{
		return mVideoPlayerView;
	}

	public void setDefaultMode(int mode)
	{
		if (mode == MODE_AUTOMATIC)
		{
			LogManager.error(TAG, "Avoid calling setDefaultMode() with MODE_AUTOMATIC, the SDK does that automatically for you");
		}
		mCurrentMode = processMode(mode);
	}

	private void createVideoPlayerView()
	{
		// An existing view is stopped and detached from its parent first, so the new view is not
		// stacked over the old one.
		if (isVideoPlayerViewAvailable())
		{
			VideoPlayerView player = getVideoPlayer();
			player.stop();
			Utils.tryRemoveFromParent(player);
		}

		assignVideoPlayerViewBasedOnMode(mCurrentMode);
	}

	private void resetVideoPlayerView()
	{
		
		if (mVideoPlayerView != null)
		{
			mVideoPlayerView.stop();
			removeVideoViews();
			mVideoPlayerView = null;
		}
	}

	/**
	 * NONE is treated as AUTOMATIC. AUTOMATIC becomes NATIVE_BASIC for PMD resources or
	 * HARDWARE_ADVANCED on devices that pass isKindleFire() at API 19 or lower, and EXO on Android
	 * 4.1+ otherwise; below 4.1 it goes through checkSetOldModes() as HARDWARE_ADVANCED. Explicit
	 * modes pass through unchanged.
	 */
	private int processMode(int mode)
	{
		if (mode == MODE_NONE)
		{
			LogManager.error(TAG, "Incorrect mode selected (NONE), setting to AUTOMATIC");
			mode = MODE_AUTOMATIC;
		}

		if (mode == MODE_AUTOMATIC && isKindleFire() && isFireOsVersion4OrBelow())
		{
			if (isPmd()) mode = MODE_NATIVE_BASIC; else mode = MODE_HARDWARE_ADVANCED;
		}
		else if (mode == MODE_AUTOMATIC && Utils.isAndroid41_orAbove())
		{
			mode = MODE_EXO;
		}

		if (mode == MODE_AUTOMATIC)	mode = checkSetOldModes(MODE_HARDWARE_ADVANCED);
		return mode;
	}

	private int checkSetOldModes(int mode)
	{
		if (mode == MODE_HARDWARE_ADVANCED && !Utils.isAndroid40_orAbove())
		{
			if (mode == MODE_HARDWARE_ADVANCED)
				mode = MODE_HARDWARE;
			//if device is dual core and above, set software, else GPU
			else if (Runtime.getRuntime().availableProcessors() > 1)
				mode = MODE_SOFTWARE;
			else
				mode = MODE_HARDWARE;
		}

		return mode;
	}

	/**
	 * onVideoPlayerCreated fires only after the view has been added and a layout requested, so
	 * getVideoPlayer() returns non-null inside that callback.
	 */
	private void assignVideoPlayerViewBasedOnMode(int mode)
	{
		setMode(mode);
		requestLayout();
		forceLayout();
		onVideoPlayerCreated();
	}

	/**
	 * When SOFTWARE or HARDWARE is requested on Android 6+, mCurrentMode is rewritten to
	 * HARDWARE_ADVANCED, so getMode() reports the engine actually created.
	 */
	private void setMode(int mode)
	{
		if (mode == MODE_EXO)
			setExoBasedDecoding();
		else if (mode == MODE_HARDWARE_ADVANCED)
			setHardwareAdvancedDecoding();
		else if (mode == MODE_NATIVE_BASIC)
			setNativeBasic();
		else if (mode == MODE_SOFTWARE)
		{
			if (Utils.isAndroid6_orAbove())
			{
				Log.e(TAG, "Software mode is not available for Android 6.0+");
				Log.d(TAG, "Switching to Hardware Advanced Mode");
				mCurrentMode = MODE_HARDWARE_ADVANCED;
				setHardwareAdvancedDecoding();
			}
			else
				setSoftwareDecoding();
		}
		else if (mode == MODE_HARDWARE)
		{
			if (Utils.isAndroid6_orAbove())
			{
				Log.e(TAG, "Hardware mode is not available for Android 6.0+");
				Log.d(TAG, "Switching to Hardware Advanced Mode");
				mCurrentMode = MODE_HARDWARE_ADVANCED;
				setHardwareAdvancedDecoding();
			}
			else
			{
				setHardwareDecoding();
			}
		}
		else
		{
			throw new IllegalStateException("Invalid mode selected: " + mode + "\nCall VideoPlayerContainer.setDefaultMode() with the appropriate VideoPlayerContainer.MODE constant");
		}
	}

	/**
	 * Returns true if the device is a Kindle Fire
	 * @return true if it is a Kindle Fire
	 */
	public static boolean isKindleFire()
	{
		// Matches only when the manufacturer string is exactly "Amazon" and the model is exactly
		// "Kindle Fire" or starts with "KF".
		return (android.os.Build.MANUFACTURER.equals("Amazon") && (android.os.Build.MODEL.equals("Kindle Fire") || android.os.Build.MODEL.startsWith("KF")));
	}

	/**
	 * Returns true if the device runs FireOS 4 or below
	 * @return true if it is 4 or below
	 */
	public boolean isFireOsVersion4OrBelow()
	{
		// API level 19 or lower counts as version 4 or below, whatever the device.
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
	}

	public boolean isPmd()
	{
		if ( mediaResource != null)
		{
			return PMDFactoryLoader.canHandle(mediaResource);
		}
		else
		{
			return false;
		}
	}

	private void removeVideoViews()
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child instanceof VideoPlayerView)
			{
				removeViewAt(i);
			}
		}
	}

	public int getMode()
	{
		return mCurrentMode;
	}

	private void setSoftwareDecoding()
	{
		mVideoPlayerView = new VideoPlayerViewSoftware(getContext(), mLicenseManager);
		LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		addView(mVideoPlayerView, params);
		Log.d(TAG, "Created player using Software based engine");
	}

	private void setHardwareDecoding()
	{
		mVideoPlayerView = new VideoPlayerViewHardware(getContext(), mLicenseManager);
		LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		addView(mVideoPlayerView, params);
		Log.d(TAG, "Created player using Hardware based engine");
	}

	private void setNativeBasic()
	{
		mVideoPlayerView = new VideoPlayerViewNativeBasic(getContext(), mLicenseManager);
		LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		addView(mVideoPlayerView, params);
		Log.d(TAG, "Created player using Android Native based engine");
	}

	private void setHardwareAdvancedDecoding()
	{
		mVideoPlayerView = new VideoPlayerViewHardwareAdvanced(getContext(), mLicenseManager);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		addView(mVideoPlayerView, params);
		Log.d(TAG, "Created player using Hardware Advanced based engine");
	}

	private void setExoBasedDecoding()
	{
		// The mode is recorded here as well, so getMode() reports EXO even when this is reached
		// directly from a resolved AUTOMATIC.
		mCurrentMode = MODE_EXO;
		mVideoPlayerView = new VideoPlayerViewExo(this, mLicenseManager);
		mVideoPlayerView.setErrorBeacon(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		addView(mVideoPlayerView, params);
		Log.d(TAG, "Created player using Exo engine");
	}

	// ---------- Misc functions-----------

	/**
	 * If you need to add some headers to the requests only, call this method
	 * @param headers, HashMap containing key and value
	 */
	public void setRequestHeaders(HashMap<String,String> headers)
	{
		AMPPreSettings.getPreSettingsInstance().setHttpHeaders(headers);
	}


	/**
	 * If you need to set a custom user agent for the requests only, call this method
	 * @param userAgent, user agent custom String
	 */
	public void setUserAgent(String userAgent)
	{
		AMPPreSettings.getPreSettingsInstance().setUserAgent(userAgent);
	}

	/**
	 * Enables or disables chunkless preparation of the stream.
	 * @param allow, true or false
	 */
	public void allowChunklessPreparation(boolean allow)
	{
		AMPPreSettings.getPreSettingsInstance().setAllowChunklessPreparation(allow);
	}

	/**
	 * If you want to set custom buffering params, pass this to the player as default configuration.
	 * See DefaultLoadControl.Builder() for more details
	 */

	public void setBufferDimensions(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs)
	{
		// This goes to the shared AMPPreSettings, and init() on a later container clears it.
		DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
		loadControlBuilder.setBufferDurationsMs(minBufferMs,
				maxBufferMs,
				bufferForPlaybackMs,
				bufferForPlaybackAfterRebufferMs);
		DefaultLoadControl defaultLoadControl = loadControlBuilder.createDefaultLoadControl();
		AMPPreSettings.getPreSettingsInstance().setDefaultLoadControl(defaultLoadControl);
	}

	/**
	 * Enables low latency mode with the given target and max low latency buffers, and sets
	 * the buffer dimensions from them.
	 * @param allow, whether seek jumps are allowed in low latency mode
	 * @param latencyTargetBufferMs, target low latency buffer in ms
	 * @param latencyMaxBufferMs, max low latency buffer in ms
	 */
	public void turnOnLowLatency(boolean allow, int latencyTargetBufferMs, int latencyMaxBufferMs)
	{
		AMPPreSettings.getPreSettingsInstance().turnOnLowLatency(allow);
		AMPPreSettings.getPreSettingsInstance().getLowLatencySettings().setTargetLowLatencyBuffer(latencyTargetBufferMs);
		AMPPreSettings.getPreSettingsInstance().getLowLatencySettings().setMaxLowLatencyBuffer(latencyMaxBufferMs);

		// For example, with 3000 and 10000 this sets min buffer 3000, max 10000, playback start
		// 3000 and restart after rebuffer 1500 (target / 2).
		setBufferDimensions(latencyTargetBufferMs,
				latencyMaxBufferMs,
				latencyTargetBufferMs,
				latencyTargetBufferMs / 2);
	}

	/**
	 * Also a way to enable low latency mode
	 * Same as using @turnOnLowLatency(boolean allow, int latencyTargetBufferMs, int latencyMaxBufferMs)
	 * and passing 3000 and 10000 as the latency buffers
	 * @param allow, whether seek jumps are allowed in low latency mode
	 */
	public void turnOnLowLatency(boolean allow)
	{
		turnOnLowLatency(allow, 3000, 10000);
	}


	// -----------Listeners---------
	@Override
	public boolean onPlayerEvent(int iInEventType)
	{
		if (iInEventType == PLAYER_EVENT_TYPE_STARTED)
		{
			checkRemovePoster();
		}
		else if ( iInEventType == PLAYER_EVENT_APP_ON_DESTROY)
		{
			// Once the player is destroyed, the connectivity receiver and this listener are
			// released, so no further callbacks reach a dead player.
			unregisterNetworkSwitchReceiver();
			if (mVideoPlayerView != null) mVideoPlayerView.removeEventsListener(this);
		}

		return true;
	}

	private void checkRemovePoster()
	{
		if (!isVideoPlayerViewAvailable()) return;
		VideoPlayerView player = getVideoPlayer();
		// An audio-only stream keeps the poster as its only visual.
		boolean isAudio = player.isAudioOnly();
		if (!isAudio) removePoster();
	}

	@Override
	public boolean onPlayerExtendedEvent(int iInEventType, int iInTimeMS, int arg2)
	{
		return false;
	}

	
	public void onDestroy()
	{
		isAppInBackground = false;
		unregisterNetworkSwitchReceiver();
		// A timed recovery still pending would prepare the destroyed player again.
		recoveryHandler.removeCallbacksAndMessages(null);
		if ( mVideoPlayerView == null) return;
		mVideoPlayerView.onDestroy();
	}
	
	public void onPause()
	{
		isAppInBackground = true;
		if ( mVideoPlayerView != null) mVideoPlayerView.onPause();
	}
	
	public void onResume()
	{
		isAppInBackground = false;
		if ( mVideoPlayerView != null) mVideoPlayerView.onResume();
	}

	// --------------------------------
	// --------------Autorecovery Methods
	// -------------------------------
	private int maxConnectionAttempts, attemptsRemaining, attemptsRateInSeconds;
	private boolean retryOnConnectionChangesOnly, gotDisconnected;
	private final Handler recoveryHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onConnect()
	{
		LogManager.log(TAG, "Internet: IConnectionSwitchCallback.onConnect()");

		gotDisconnected = false;
		doAutoRecovery();
	}

	@Override
	public void onDisconnect()
	{
		LogManager.log(TAG, "Internet: IConnectionSwitchCallback.onDisconnect()");
		gotDisconnected = true;
	}

	/**
	 * Only the Exo engine recovers here; other modes return without action. A player that is
	 * already ready is left alone, and any other state re-prepares playback.
	 */
	public void doAutoRecovery()
	{
		if (mVideoPlayerView == null) return;
		if (mVideoPlayerView instanceof VideoPlayerViewExo)
		{
			VideoPlayerViewExo playerViewExo = (VideoPlayerViewExo) mVideoPlayerView;
			int state = playerViewExo.getPlaybackState();
			boolean isPlaying = state == Player.STATE_READY;

			if (isPlaying)
			{
				Log.e(TAG, "ExoState: " + EventLogger.getStateString(state) + ", letting Exo continue");
			}
			else
			{
				Log.e(TAG, "ExoState: " + EventLogger.getStateString(state) + ", re-initializing Exo");
				playerViewExo.preparePlayback();
			}

		}
	}

	public void enableStreamAutoRecovery(String url, long msToBuffer)
	{
		new StreamAutorecovery(this, url, msToBuffer);
	}

	public void enableAutoRecovery(int maxConnectionAttempts, int attemptsRateInSeconds)
	{
		LogManager.log(TAG, "Enabled internet autorecovery, maxConnectionAttempts: " + maxConnectionAttempts + ", attemptsRateInSeconds" + attemptsRateInSeconds);
		this.maxConnectionAttempts = maxConnectionAttempts;
		this.attemptsRemaining = maxConnectionAttempts;
		this.attemptsRateInSeconds = attemptsRateInSeconds;
		this.retryOnConnectionChangesOnly = false;
		registerNetworkSwitchReceiver();
	}

	public void enableAutoRecovery()
	{
		LogManager.log(TAG, "Enabled internet autorecovery");
		this.retryOnConnectionChangesOnly = true;
		registerNetworkSwitchReceiver();
	}

	public void enableAutoRecovery(IConnectionSwitchCallback callback)
	{
		LogManager.log(TAG, "Enabled internet autorecovery with callback " + callback);
		registerNetworkSwitchReceiver(callback);
	}

	private boolean isNetworkSwitchReceiverRegistered = false;

	private void registerNetworkSwitchReceiver()
	{
		registerNetworkSwitchReceiver(this);
	}

	private NetworkSwitchingBroadcastReceiver networkSwitchReceiver;
	private IConnectionSwitchCallback connCallback;

	/**
	 * The receiver is created and registered only once. Later calls just swap the callback on the
	 * existing receiver, and connCallback remembers it for
	 * enableAutoRecoveryIfPreviouslyRegistered().
	 */
	private void registerNetworkSwitchReceiver(IConnectionSwitchCallback callback)
	{
		connCallback = callback;

		if (networkSwitchReceiver == null)
		{
			networkSwitchReceiver = new NetworkSwitchingBroadcastReceiver(callback);
			isNetworkSwitchReceiverRegistered = registerNetworkSwitchReceiver(getContext(), networkSwitchReceiver);
		}
		else
		{
			networkSwitchReceiver.setCallback(callback);
		}
	}


	private boolean registerNetworkSwitchReceiver(Context context, NetworkSwitchingBroadcastReceiver networkSwitchingBroadcastReceiver)
	{
		if (context == null || networkSwitchingBroadcastReceiver == null) return false;
		try
		{
			IntentFilter bFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			// The application context is used here and in unregisterNetworkSwitchReceiver(), so
			// both calls address the same context.
			context.getApplicationContext().registerReceiver(networkSwitchingBroadcastReceiver, bFilter);
			return true;
		}
		catch (ReceiverCallNotAllowedException x)
		{
			return false;
		}
	}

	public void unregisterNetworkSwitchReceiver()
	{
		try
		{
			Context c = getContext().getApplicationContext();
			boolean doUnregister = isNetworkSwitchReceiverRegistered && networkSwitchReceiver != null && c != null;
			if (doUnregister)
			{
				c.unregisterReceiver(networkSwitchReceiver);
				isNetworkSwitchReceiverRegistered = false;
			}
		}
		catch (IllegalArgumentException x)
		{
			LogManager.error(TAG, "unregisterNetworkSwitchReceiver() " + x);
		}
		finally
		{
			networkSwitchReceiver = null;
		}
	}

	public void enableAutoRecoveryIfPreviouslyRegistered()
	{
		enableAutoRecoveryIfPreviouslyRegistered(connCallback);
	}

	/**
	 * This only re-enables for the same callback instance last registered. It does nothing if
	 * autorecovery was never enabled.
	 */
	public void enableAutoRecoveryIfPreviouslyRegistered(IConnectionSwitchCallback callback)
	{
		if (connCallback == null || connCallback != callback) return;
		enableAutoRecovery(callback);
	}

	//Callbacks related variables
	private Listeners<VideoPlayerContainerCallback> mCallbacks = new Listeners<VideoPlayerContainerCallback>();
	
	/**
	 * VideoPlayerContainerCallback interface allows you to be notified and handle events
	 * offered by the component - provides several callbacks that are called appropriately on events.
	 */
	public interface VideoPlayerContainerCallback
	{
		public void onVideoPlayerCreated();
		public void onResourceReady(MediaResource mediaResource);

		public void onResourceError(ErrorType errorType, Exception innerException);
	}

	public void addVideoPlayerContainerCallback(VideoPlayerContainerCallback callback)
	{
		// Null and already-added callbacks are rejected with a log entry, so each callback fires
		// at most once per event.
		if (callback == null)
		{
			LogManager.error(TAG, "VideoPlayerContainerCallback Error: callback cannot be null");
		}
		else
		{
			boolean contains = mCallbacks.contains(callback);
			if (contains)
			{
				LogManager.error(TAG, "VideoPlayerContainerCallback Error: callback was already added " + callback);
			}
			else
			{
				mCallbacks.add(callback);
				LogManager.log(TAG,"VideoPlayerContainerCallback added: " +  callback);
			}
		}
	}

	public void removeVideoPlayerContainerCallback(VideoPlayerContainerCallback callback)
	{
		mCallbacks.remove(callback);
	}

	private void selectModeByResource(MediaResource mediaResource)
	{
		if (mediaResource == null)
		{
			Log.e(TAG, "selectModeByResource() MediaResource was null");
			return;
		}

		// The mode is resolved lazily, and only while still unset. AUTOMATIC uses isPmd(), which
		// needs mediaResource, so it cannot be resolved earlier. A mode set through
		// setDefaultMode() before this point is kept.
		if (mCurrentMode == MODE_NONE)
		{
			mCurrentMode = processMode(MODE_AUTOMATIC);
		}
		createVideoPlayerView();
	}

	public void setFeedURL(String url)
	{
		AMPFeedLoader aLoader;
		aLoader = new AMPFeedLoader(this);
		aLoader.execute(url);

	}

	public void setMediaFromConfig()
	{
		ampConfigLoader = new AMPConfigLoader(new AMPConfigLoader.ConfigLoaderListener()
		{
			@Override
			public void configLoaded()
			{
				setMedia( Config.getConfig().media );
			}
		});

		// The remote URL is checked first, so it wins over local JSON when both were set.
		if (isRemoteConfigAvailable)
		{
			ampConfigLoader.loadConfig(Config.getConfig().configURL, true);
		}
		else if (Config.getConfig().isLocalJson)
		{
			ampConfigLoader.loadConfig(Config.getConfig().configJsonData, false);
		}
		else
		{
			ampConfigLoader = null;
			setMedia(Config.getConfig().media);
		}
	}

	public void setFeedDataFromConfig()
	{
		ampConfigLoader = new AMPConfigLoader(new AMPConfigLoader.ConfigLoaderListener()
		{
			@Override
			public void configLoaded()
			{
				setFeedData(Config.getConfig().feedData);
			}
		});

		if (isRemoteConfigAvailable)
		{
			ampConfigLoader.loadConfig(Config.getConfig().configURL, true);
		}
		else if (Config.getConfig().isLocalJson)
		{
			ampConfigLoader.loadConfig(Config.getConfig().configJsonData, false);
		}
		else
		{
			ampConfigLoader = null;
			setFeedData(Config.getConfig().feedData);
		}

	}

	public void setFeedURLFromConfig()
	{
		ampConfigLoader = new AMPConfigLoader(new AMPConfigLoader.ConfigLoaderListener()
		{
			@Override
			public void configLoaded()
			{
				setFeedURL(Config.getConfig().feedURL);
			}
		});

		if (isRemoteConfigAvailable)
		{
			ampConfigLoader.loadConfig(Config.getConfig().configURL, true);
		}
		else if (Config.getConfig().isLocalJson)
		{
			ampConfigLoader.loadConfig(Config.getConfig().configJsonData, false);
		}
		else
		{
			ampConfigLoader = null;
			setFeedURL(Config.getConfig().feedURL);
		}
	}

	/**
	 * Set the feed and parse it, the setup of the stream will be done when the feed is parsed
	 * correctly
	 * @param data, the raw String json feed data
	 */
	public void setFeedData(String data)
	{
		mediaResource = new MediaResource();
		mFeedParser = new FeedParser();
		mFeedParser.loadFeedFromString(data, mediaResource);

		// Prepared like a loaded feed: a resource without a URL is dropped.
		feedLoaded(mediaResource);
	}

	/**
	 * Same as above but with an already build Media class object from where the parameters will
	 * be read and moved to the MediaResource object.
	 *
	 * @param media param as the already built class
	 */
	public void setMedia(Media media)
	{
		mediaResource = new MediaResource();
		initMediaResourceWithMedia(media);

		// Prepared like a loaded feed: a resource without a URL is dropped.
		feedLoaded(mediaResource);
	}

	/**
	 * Same as setMedia() but just receiving the json object as String that will be parsed
	 * before continuing any further with the code.
	 * @param data, the json String containing a "media" object
	 */
	public void setMediaData(String data)
	{
		mediaResource = new MediaResource();
		Media media = MediaParser.buildMedia(UtilsParser.getObj("media", UtilsParser.getObjectFromString(data)));
		initMediaResourceWithMedia(media);

		// Prepared like a loaded feed: a resource without a URL is dropped.
		feedLoaded(mediaResource);
	}

	/**
	 * Initializes the MediaResource object after extracting all the necessary data from the media
	 * object
	 * @param media, the Media object
	 */
	private void initMediaResourceWithMedia(Media media)
	{
		if (media != null)
		{
			// The media is also stored in the global Config, replacing any earlier one.
			Config.getConfig().media = media;
			mediaResource.setTitle(media.getTitle());
			mediaResource.setPoster(media.getPoster());
			mediaResource.setDuration(media.getDuration());
			mediaResource.setDRMKeys(media.getDrmKeys());

			// Set the first drm scheme by default
			if (media.getDrmKeys().size() != 0)
			{
				mediaResource.setSelectedScheme(media.getDrmKeys().get(0).getDRMScheme());
			}

			if (media.getMetadata() != null)
			{
				setMetadata(media);
			}
			else
			{
				Log.w(TAG, "Metadata provided is null");
			}

			if (media.getSource() != null)
				setSourcesFromMedia(media);
			else
			{
				Log.w(TAG, "No sources provided");
				// Callbacks get the error, but setMedia still checks the URL, so playback is not
				// prepared.
				onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR);
			}

		}
		else
		{
			Log.e(TAG, "Media provided is null");
			onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR);
		}
	}

	/**
	 * Set a metadata JSONObject to the MediaResource in order to be used later.
	 * @param media, the Media object where the metadata should be read from
	 */
	private void setMetadata(Media media)
	{
		try{
			JSONObject metadata = new JSONObject(media.getMetadata());
			mediaResource.setMetadata(metadata);
		}catch (JSONException x)
		{
			x.printStackTrace();
		}
	}

	/**
	 * Runs all the sources available in the Media object and reads MIME types to select
	 * the appropriate playback url available.
	 * <p/>
	 * Only application/x-mpegURL and video/mp4 sources are used; video/mp4 is the fallback.
	 *
	 * @param media, the Media object holding the sources
	 */
	private void setSourcesFromMedia(Media media) throws NullPointerException
	{
		// If several HLS sources are listed, the last one wins. MP4 is used only when no HLS
		// source exists, and otherwise errors are reported and the URL stays null.
		String mp4Url = null;
		for (Source source : media.getSource())
		{
			if (source.getType().equals("application/x-mpegURL"))
			{
				mediaResource.setUrl(source.getSrc());
			}
			else if (source.getType().equals("video/mp4"))
			{
				mp4Url = source.getSrc();
			}
		}

		if (mediaResource.getUrl() == null && mp4Url != null)
		{
			mediaResource.setUrl(mp4Url);
		}
		else if (mediaResource.getUrl() == null)
		{
			Log.e(TAG, "There are no valid sources to load");
			onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR);
		}
	}

	/**
	 * Once the feed is loaded a MediaResource object can be created from the Feed response.
	 * If everything was correct the preparation of the stream will then start
	 *
	 * @param mediaResource, the resource built from the feed, or null
	 */
	@Override
	public void feedLoaded(MediaResource mediaResource)
	{
		// A failed feed clears the resource, so a later prepareResource() builds one from its URL.
		if (mediaResource == null || mediaResource.getUrl() == null)
		{
			this.mediaResource = null;
			return;
		}

		this.mediaResource = mediaResource;
		prepareResource(mediaResource.getUrl());
	}

	public void prepareResource(String streamUrl)
	{
		// This overload stops and removes the current view before setup.
		resetVideoPlayerView();

		if (mediaResource == null)
		{
			mediaResource = new MediaResource(streamUrl, null);
		}

		setupPlayback(null);
	}

	public void prepareResource(String streamUrl, DrmScheme scheme, String licenseUrl)
	{
		if (mediaResource == null)
		{
			mediaResource = new MediaResource(streamUrl, null);
		}

		mediaResource.setDRMKey(new DRMKey(licenseUrl, scheme));
		mediaResource.setSelectedScheme(scheme);
		setupPlayback(null);
	}

	/**
	 * Loads the Config if it is needed and not loaded yet, then starts the media factory,
	 * which creates the VideoPlayerView.
	 * @param MIMEType, the MIME type of the stream
	 */
	public void setupPlayback(String MIMEType)
	{
		// When config must still be loaded (remote URL or local JSON, not yet loaded), playback
		// starts from the loader callback, possibly later. Otherwise it starts synchronously.
		ampConfigLoader = new AMPConfigLoader(new AMPConfigLoader.ConfigLoaderListener()
		{
			@Override
			public void configLoaded()
			{
				startMediaFactory(MIMEType);
			}
		});

		if (isRemoteConfigAvailable && !Config.getConfig().configLoaded)
		{
			ampConfigLoader.loadConfig(Config.getConfig().configURL, true);
		}
		else if ( Config.getConfig().isLocalJson && !Config.getConfig().configLoaded)
		{
			ampConfigLoader.loadConfig( Config.getConfig().configJsonData, false);
		}
		else
		{
			//No Config to load
			ampConfigLoader = null;
			startMediaFactory(MIMEType);
		}
	}

	private void startMediaFactory(String MIMEType)
	{
		try
		{
			onMediaResourceReady(mediaResource);
		}
		catch (Exception x)
		{
			Log.e(TAG, x.toString());
			onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR, x);
		}
		finally
		{
			// Report any exception that HttpDownloader stored while fetching the stream
			Exception x = HttpDownloader.fetchLatestExceptionAndNullify();
			if (x != null) onResourceError(ErrorType.VIDEO_PLAYER_CONTAINER_ERROR, x);
		}

	}

	/**
	 * The order matters. The evaluator and mode selection read mediaResource, the abort needs the
	 * view that selectModeByResource creates, and addPoster reads the poster URL. Only then is
	 * mediaResource cleared.
	 */
	private void onMediaResourceReady(MediaResource mr)
	{

		mediaResource = mr;
		setupJSObjectsInEvaluator();
		selectModeByResource(mediaResource);
		// An abort requested before the view existed is only stored by abortPlayback(). It is sent
		// here, once the new view exists.
		if (abort) queueAbortRequest();

		onResourceReady(mediaResource);
		// addPoster dereferences mediaResource, so it must run before the field is cleared below.
		addPoster();

		if (mVideoPlayerView != null) mVideoPlayerView.addEventsListener(this);

		// Clearing the resource means the next prepareResource() call builds a fresh MediaResource
		// from its stream URL, instead of reusing this one.
		mediaResource = null;

	}

	private void queueAbortRequest()
	{
		mVideoPlayerView.sendAbortRequest(abort, this);
	}

	private void setupJSObjectsInEvaluator()
	{
		if (Config.getConfig().configLoaded)
		{
			Config.getConfig().jsEvaluator.createMediaJS(mediaResource);
			Config.getConfig().jsEvaluator.createAppJS(getContext());
		}
	}

	/**
	 * @param streamUrl,  stream to be played
	 * @param MIMEType, the MIME type of the stream
	 */
	public void prepareResource(String streamUrl, String MIMEType)
	{
		if (mediaResource == null)
		{
			mediaResource = new MediaResource(streamUrl, MIMEType);
		}

		setupPlayback(MIMEType);
	}

	/**
	 * In case the used stream is just a direct mp4 url or hls and does not contain
	 * the filename or extension at the end.
	 *
	 * @param streamUrl stream to be played
	 * @param extension string extension
	 */
	public void prepareResourceWithExtension(String streamUrl, String extension)
	{
		// The extension is applied only when a new resource is created here. An existing resource
		// keeps its own.
		if (mediaResource == null)
		{
			mediaResource = new MediaResource(streamUrl, null);
			mediaResource.setExtension(extension);
		}

		setupPlayback(null);
	}

	private void onResourceError(ErrorType errorType)
	{
		onResourceError(errorType, null);
	}

	protected void onResourceError(ErrorType errorType, Exception innerException)
	{
		for (VideoPlayerContainerCallback callback : mCallbacks)
		{
			// Null entries are skipped, so one bad entry does not stop delivery to the rest.
			if (callback == null) continue;

			callback.onResourceError(errorType, innerException);
		}
	}

	@Override
	public void onErrorTriggered()
	{
		if (retryOnConnectionChangesOnly || gotDisconnected || attemptsRemaining <= 0) return;
		attemptsRemaining--;
		recoveryHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				doAutoRecovery();
			}
		}, attemptsRateInSeconds * 1000L);
	}

	@Override
	public void onPlaybackBackNormal()
	{
		if (attemptsRemaining != maxConnectionAttempts)
			attemptsRemaining = maxConnectionAttempts;
	}
	


	private void onResourceReady(MediaResource mediaResource)
	{
		for (VideoPlayerContainerCallback callback : mCallbacks)
		{
			if (callback == null) continue;
			callback.onResourceReady(mediaResource);
		}
	}

	private void onVideoPlayerCreated()
	{
		for (VideoPlayerContainerCallback callback : mCallbacks)
		{
			if (callback == null) continue;
			callback.onVideoPlayerCreated();
		}
	}

	@Override
	public void start()
	{
		if (mVideoPlayerView != null)
		{
			mVideoPlayerView.resume();
		}
	}

	@Override
	public void pause()
	{
		if (mVideoPlayerView != null)
		{
			mVideoPlayerView.pause();
		}
	}

	/**
	 * @return the total duration in miliseconds
	 */
	@Override
	public int getDuration()
	{
		if (mVideoPlayerView != null)
		{
			// The stream duration is in seconds, for example 90 becomes 90000 ms.
			return mVideoPlayerView.getStreamDuration() * 1000;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * @return the current position in miliseconds
	 */
	@Override
	public int getCurrentPosition()
	{
		if (mVideoPlayerView != null)
		{
			// The position is narrowed from long to int.
			return (int) mVideoPlayerView.getCurrentStreamPositionMS();
		}
		return 0;
	}

	/**
	 * @param i the position in miliseconds to seek to
	 */
	@Override
	public void seekTo(int i)
	{
		if (mVideoPlayerView != null)
		{
			// Integer division truncates, so 2500 ms seeks to 2 s.
			mVideoPlayerView.seek(i / 1000);
		}

	}

	@Override
	public boolean isPlaying()
	{
		if (mVideoPlayerView != null)
		{
			return mVideoPlayerView.isPlaying();
		}
		return false;
	}

	@Override
	public int getBufferPercentage()
	{
		if (mVideoPlayerView != null)
		{
			return mVideoPlayerView.getBufferingPercentage();
		}
		return 0;
	}

	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canSeekForward()
	{
		return true;
	}

	@Override
	public int getAudioSessionId()
	{
		return 0;
	}
	
	// Poster load
	protected LicenseManager mLicenseManager;
	/**
	 * Without a pending resource the poster shows immediately. Otherwise it is stored on the
	 * resource and shown by addPoster() once the resource is ready.
	 */
	public void loadPoster(String posterUrl)
	{
		if (mediaResource == null)
		{
			doPosterLoad(posterUrl);
		}
		else
		{
			mediaResource.setPoster(posterUrl);
		}
		
	
	}
	
	/**
	 * The flag is cleared before the reset, so a following preparation does not abort again.
	 */
	@Override
	public void abortActionCompleted()
	{
		abort = false;		
		
		resetVideoPlayerView();
	}
	
	private void addPoster()
	{
		String url = mediaResource.getPoster();
		if (url != null)
		{
			doPosterLoad(url);
		}
	}
	
	private Poster poster = null;
	private String posterURL = "";
	
	public Poster getPoster() {
		return poster;
	}
	private void doPosterLoad(String url)
	{
		latestPoster = url;
		removePoster();
		poster = new Poster(getContext());
		addView(poster);
		poster.loadPoster(url);
	}
	
	public void removePoster()
	{
		// The poster is removed only while still a child of this container.
		if ( poster != null && poster.getParent() == VideoPlayerContainer.this)
		{
			removeView(poster);
			poster = null;
		}
	}

	/**
	 * For use when the Activity comes to foreground and we want to show the poster
	 * */
	public void loadLatestPoster()
	{
		if ( latestPoster == null) return;

		doPosterLoad(latestPoster);
	}
		
}
