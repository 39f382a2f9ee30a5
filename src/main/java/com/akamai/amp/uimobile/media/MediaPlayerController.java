/*
 * A playback control bar for a video player: it inflates a layout holding play/pause, seek bar,
 * live, captions, settings and fullscreen controls, drives the attached player from user input,
 * and mirrors player state back onto those widgets. A player must be attached through
 * setVideoPlayerContainer or setVideoPlayerView before most controls act, and attaching registers
 * this object as the player's event and touch listener. Player events go through onPlayerEvent and
 * are re-posted to a main-looper Handler, whose switch moves the seek bar, swaps the play/pause
 * icon and schedules hiding. Button presses reach registered listeners through fireEvent, and the
 * mHideControlBar flag can veto every later show of the bar.
 */
package com.akamai.amp.uimobile.media;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.amp.cast.ICastEventsListener;
import com.akamai.amp.config.Config;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.plugins.VideoBasedPlugin;
import com.akamai.amp.ui.UserInterfacePlugin;
import com.akamai.amp.uimobile.R;
import com.akamai.amp.uimobile.dialogs.QualityPickerDialog;
import com.akamai.amp.uimobile.listeners.IMediaPlayerControllerListener;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;

import java.util.ArrayList;

public class MediaPlayerController extends FrameLayout implements UserInterfacePlugin, ICastEventsListener, SeekBar.OnSeekBarChangeListener, IPlayerEventsListener, View.OnTouchListener
{

	public static final int		UI_MODE_FULLSCREEN					= 0;
	public static final int		UI_MODE_NON_FULLSCREEN				= 1;
	private static final String	LOG_TAG								= "MediaPlayerController";
	public static final String	VERSION								= "9.0.5";
    /**
     * Message code for the delayed hide. It is a case in the same switch as the player event
     * codes, so it must differ from each of them or the class will not compile.
     */
    private static final int COMMAND_HIDE_CONTROLBAR = 101;

	/**
	 * Listeners are called in the order they were added. Adding the same listener twice makes it
	 * receive every event twice.
	 */
	private ArrayList<IMediaPlayerControllerListener>	mListeners	= new ArrayList<IMediaPlayerControllerListener>();
	/**
	 * Last timeline duration seen by hasDurationChanged. The value -1 forces the next check to
	 * report a change, so the controls are rebuilt; STARTED resets it to -1 for that reason.
	 */
	private int			currentDuration					= -1;
	private ImageButton	mFullScreenBtn					= null;
	private ImageButton	mShareBtn						= null;
	private ImageButton	mPlayPauseBtn					= null;
	private ImageButton	settingsButton					= null;
	private View		chromecastButton				= null;
	private TextView	liveAction						= null;
	private TextView	CCAction						= null;
	private VideoPlayerContainer		mVideoContainer					= null;
	private VideoPlayerView		mVideoView						= null;
	private SeekBar		mSeekbar						= null;
	private TextView	mSeekbarPosText					= null;
	/**
	 * Time in ms of the last seek the user finished. Player progress updates are ignored for
	 * TIME_TO_CHANGE ms after it, so the thumb does not jump back to the old position while the
	 * player is still seeking.
	 */
	private long 		mLastChangePosRequest 			= 0;
	private final int 	TIME_TO_CHANGE 					= 2000;
	/**
	 * Set only by setMax. A max of 0 means live, and then progress only updates the time text,
	 * never the bar.
	 */
	private Boolean		mLive 							= false;
	private VideoBasedPlugin		mAdsPlugin 						= null;
	/**
	 * When true, manageControlBarVisibility refuses to show the bar, whatever asks for it, until
	 * showControlBar(true) clears the flag.
	 */
	private Boolean		mHideControlBar 				= false;
	private Boolean		mFullScreen	 					= false;
	private Context		mContext						= null;

	private QualityPickerDialog qualityPickerDialog;

    /**
     * Hides the bar when it runs while the bar is visible. startAutoHideCountDown posts it, and
     * every touch restarts it.
     */
    private Runnable autoHideRunnable;
    private Handler autoHideHandler;

	public Context getViewContext()
	{
		return mContext;
	}

	/**
	 * Tracks pauses made from the play/pause button so the next press resumes instead of pausing
	 * again.
	 */
	private boolean isPaused = false;
	private boolean captionsOn = true;

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		Utils.checkModuleVersion(LOG_TAG, VERSION);
	}

	/**
	 * Builds the bar hidden, with the seek bar disabled until a duration is known. The settings
	 * button starts hidden, and the quality dialog is created here so the settings button and
	 * showQualityPicker always have one.
	 */
	public MediaPlayerController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Utils.checkModuleVersion(LOG_TAG, VERSION);
		mContext = context;

		this.setVisibility(View.INVISIBLE);
		this.setBackgroundColor(this.getResources().getColor(R.color.androidsdk_control_bar_background_color));

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.androidsdk_mediaplayercontroller, this, true);
		qualityPickerDialog = new QualityPickerDialog(context);

		mSeekbar = (SeekBar) this.findViewById(R.id.androidsdk_seekbarCtrl);
		mSeekbarPosText = (TextView) this.findViewById(R.id.androidsdk_seekbarTextCtrl);
		mSeekbar.setEnabled(false);
		mSeekbar.setOnSeekBarChangeListener(this);
        mSeekbar.setThumbOffset(20);


		mPlayPauseBtn = (ImageButton) this.findViewById(R.id.androidsdk_playPauseCtrl);
		settingsButton = (ImageButton) this.findViewById(R.id.androidsdk_settings);

		showSettingsButton(false);

		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (qualityPickerDialog.isShowing()) {
					qualityPickerDialog.hide();
				} else {
					qualityPickerDialog.show();
				}
			}
		});

		liveAction = (TextView) this.findViewById(R.id.androidsdk_seekToLiveAction);
		liveAction.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Seeking to live needs a positive stream duration. Otherwise the press does
				// nothing.
				if (mVideoView.getStreamDuration() > 0)
				{
					calltoLivePoint();	
				}
			}
		});
		
		CCAction = (TextView) this.findViewById(R.id.androidSdkCCAction);
		CCAction.setOnClickListener(onCCButtonClick());
		
		mPlayPauseBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// While an active ad plugin is present, the button pauses or resumes the ad, and
				// the main player is not touched.
				if( mAdsPlugin != null && mAdsPlugin.isPluginActive() )
				{
					if( mAdsPlugin.isPluginPlaying() )
						mAdsPlugin.pausePluginContent();
					else
						mAdsPlugin.resumePluginContent();

					// The icon follows the ad's state as read after the toggle.
					setStatus(mAdsPlugin.isPluginPlaying());
				}
				else
				{
					if( mVideoView == null )
						return;
					if( mVideoView.isPlaybackProcessInterrupted() )
						return;
					// replay when it reaches end of video
					if (mVideoView.isFinished() && null != mVideoView.getStreamUrl() && mVideoView.getStreamUrl().length() > 0 )
					{

						// Replay of a finished stream: the position resets to 0 and the same URL
						// is prepared again through the container, not resumed.
						mSeekbar.setProgress(0);
						mCurrentPosition = 0;
						mVideoContainer.prepareResource(mVideoView.getStreamUrl());
						fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_PLAY);
					}
					else if( isPaused )
					{
						mVideoView.resume();
						isPaused = false;
						fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_PLAY);
					}
					else    // playing, now change to pause
					{
						// The position is saved before pausing so it is still known while paused.
						mCurrentPosition = mVideoView.getCurrentStreamPosition();
						mVideoView.pause();
						isPaused = true;
						fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_PAUSE);
					}
					// The icon is set from the player's own paused state, not from isPaused, so it
					// matches the player even when a call did not take effect.
					setStatus(!mVideoView.isPaused());
				}
			}
		});
		
		mFullScreenBtn = (ImageButton) this.findViewById(R.id.androidsdk_fullscreenCtrl);
		mFullScreenBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_FULLSCREEN);
			}
		});

		// This runnable only hides. The check keeps it from changing a bar that is already
		// invisible.
		autoHideRunnable = new Runnable() {
			@Override
			public void run() {
				if (MediaPlayerController.this.getVisibility() == VISIBLE) {
					manageControlBarVisibility(false);
				}
			}
		};
		// A no-argument Handler binds to the looper of the thread running the constructor, so the
		// runnable runs on that thread.
		autoHideHandler = new Handler();
	}

	private void fadeTransition(boolean fadeIn) {
	}

	/**
	* Set the full screen mode
	*/
	public void setCurrentFullScreenMode(int mode)
	{
		// Any mode other than UI_MODE_NON_FULLSCREEN counts as fullscreen. The button then shows
		// the icon for leaving fullscreen.
		if( mode == UI_MODE_NON_FULLSCREEN )
		{
			mFullScreen = false;
			mFullScreenBtn.setImageResource(R.drawable.androidsdk_fullscreen_btn);
		}
		else
		{
			mFullScreen = true;
			mFullScreenBtn.setImageResource(R.drawable.androidsdk_non_fullscreen_btn);
		}
	}

	public boolean isFullScreenMode()
	{
		return mFullScreen;
	}
	
	/**
	 * Adds an event listener which will be called when an event is triggered.
	 * @param listener an event listener which will be called when an event is triggered.
	 */
	public void setEventsListener(IMediaPlayerControllerListener listener)
	{
		mListeners.add(listener);
	}

	/**
	 * Calls onButtonClicked on every listener, in order, on the calling thread.
	 */
	private void fireEvent(int btn)
	{
		for (int x = 0; x < mListeners.size(); ++x)
		{
			mListeners.get(x).onButtonClicked(btn);
		}
	}

	/**
	 * Compares against the stored value and then stores the new one, so two calls in a row with
	 * the same duration return true and then false.
	 */
	private boolean hasDurationChanged() {
		int newDuration = mVideoView.getTimelineDuration();
		boolean isDurationChanged = (currentDuration != newDuration);
		currentDuration = newDuration;
		return isDurationChanged;  
	}


	/**
	 * Rebuilds the seek bar and quality list only when the timeline duration changes, so most
	 * position updates skip this work.
	 */
	private void updateControls() {

		if (hasDurationChanged()) {
			updateControlsState();	
			updateQualityLevels();
		}

	}
	
	/**
	 * Live streams get a full, disabled 0–100 bar and jump to the live point. For VOD the bar's
	 * max is the duration, and a position outside 0..duration shows as 0: with duration 100, a
	 * position of -1 or 120 gives 0.
	 */
	private void updateControlsState() {
		
		if (mVideoView.isLive()) {
			liveAction.setVisibility(VISIBLE);
			mSeekbar.setMax(100);
			mSeekbar.setProgress(100);
			mSeekbar.setEnabled(false);
			calltoLivePoint();
			
		} else {
			int videoPosition = mVideoView.getCurrentTimelinePosition();
			int duration = mVideoView.getTimelineDuration();
			int realPosition = ((videoPosition>=0) && (videoPosition<=duration)) ? videoPosition : 0;
			liveAction.setVisibility(View.GONE);
			mSeekbar.setMax(duration);
			mSeekbar.setProgress(realPosition);
			mSeekbarPosText.setText(getStringFromSeconds(realPosition));
			mSeekbar.setEnabled(true);
		}
	}

	/**
	 * The dialog always gets the current view, but quality levels are passed only for streams with
	 * video.
	 */
	private void updateQualityLevels() {
		qualityPickerDialog.setVideoPlayerView(mVideoView);
		if (!mVideoView.isAudioOnly()) {
			qualityPickerDialog.setQualityLevels(mVideoView.getQualityLevels());
		}
	}
	
	/**
	 * White live text marks playback at the live point, and onStopTrackingTouch turns it gray when
	 * the user seeks behind.
	 */
	private void calltoLivePoint() {
		// move time-bar to Live
		liveAction.setTextColor(Color.WHITE);
		mVideoView.seekToLive();
		mSeekbar.setProgress(mVideoView.getStreamDuration());
		mSeekbarPosText.setText(getStringFromSeconds(mVideoView.getStreamDuration()));
	}

	private void startAutoHideCountDown() {
		autoHideHandler.removeCallbacks(autoHideRunnable);
		// Restarts a 5000 ms countdown. The runnable only hides the bar; a hidden bar stays hidden.
		autoHideHandler.postDelayed(autoHideRunnable, 5000);
	}

    /**
     * A press toggles the bar: visible becomes hidden and hidden becomes shown. Only ACTION_DOWN
     * counts, so one tap toggles once.
     */
    private void manageTouchEvents(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (MediaPlayerController.this.getVisibility() == VISIBLE) {
                manageControlBarVisibility(false);
            } else {
                manageControlBarVisibility(true);
            }
        }
    }

    /**
     * This sets the veto flag before applying, so showControlBar(false) also blocks touches, cast
     * init and player events from showing the bar.
     */
    public void showControlBar(boolean visible) {
        mHideControlBar = !visible;
        manageControlBarVisibility(visible);
    }
	
	/**
	 * Hiding always succeeds, but showing is refused while mHideControlBar is set.
	 */
	private void manageControlBarVisibility(boolean visible) {
		if (visible) {

			if (mHideControlBar) {
				return;
			}

			MediaPlayerController.this.setVisibility(VISIBLE);
			if (Config.getConfig()._autoHideControlBar && Config.getConfig()._controlBarShowTime > 0) {
				// _controlBarShowTime is in seconds; it is converted to ms. Nothing is scheduled
				// when auto-hide is off or the time is 0 or less. A hide left from an earlier show is
				// dropped so the bar stays up for the full time.
				mUIEventsHandler.removeMessages(COMMAND_HIDE_CONTROLBAR);
				mUIEventsHandler.sendEmptyMessageDelayed(COMMAND_HIDE_CONTROLBAR, Config.getConfig()._controlBarShowTime * 1000);
			}

		} else {
			MediaPlayerController.this.setVisibility(INVISIBLE);
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * The seek is applied only when the thumb is released; progress changes during the drag are
	 * ignored.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if( mVideoView == null )
			return;

		// This stamp starts the TIME_TO_CHANGE window in which setProgress and position updates
		// leave the bar alone.
		mLastChangePosRequest = System.currentTimeMillis();
		int position = seekBar.getProgress();

		if (mVideoView.isLive()) {
			// A live stream with duration 0 treats progress as a percent of the DVR window. With a
			// DVR length of 600 and progress 50, the position is 600 * 50 / 100 = 300. Integer
			// division truncates the result.
			if (mVideoView.getStreamDuration() == 0) {
				// move to DVR point
				position = (int)mVideoView.getDVRLength() * position/100;
				
			} else if (position == mVideoView.getStreamDuration()) {
				liveAction.setTextColor(Color.WHITE);
			} else {
				liveAction.setTextColor(Color.GRAY);
			}
		}

		// replay when it reaches end of video
		if (mVideoView.isFinished() && mVideoView.getStreamUrl() != null && mVideoView.getStreamUrl().length() > 0) 
		{
			// On a finished stream a seek reloads the URL instead of seeking, so playback starts
			// again from the beginning.
			mVideoContainer.prepareResource(mVideoView.getStreamUrl());
		}
		else
			mVideoView.seek(position);


		// The text is set at once for VOD so it shows the chosen time before the player reports
		// progress.
		if (!mLive)
			mSeekbarPosText.setText(getStringFromSeconds(position));

		fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_SEEK);
	}

	public void disableSeekBar(boolean value)
	{
		if( mSeekbar != null )
			mSeekbar.setEnabled(!value);
	}
	
	public void hideFullscreenButton()
	{
		if( mFullScreenBtn != null )
			mFullScreenBtn.setVisibility(View.GONE);
	}

	public void showFullscreenButton()
	{
		if( mFullScreenBtn != null )
			mFullScreenBtn.setVisibility(View.VISIBLE);
	}

	private OnClickListener onCCButtonClick()
  	{
		return new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (captionsOn) {	
					fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_CAPTIONS_OFF);
					setupNoCaptions();
				} else {
					fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_CAPTIONS_ON);
					setupWithCaptions();
				}
			}
		};
	}

	private void setupWithCaptions() {
		captionsOn = true;
		CCAction.setTextColor(Color.WHITE);
	}
	
	private void setupNoCaptions() {
		captionsOn = false;
		CCAction.setTextColor(Color.GRAY);
	}
	
	
	/**
	 * Shows the Closed Captions button with the button enabled for captions.
	 */
	public void showCCButtonWithCaptionsEnabled() {
		if( CCAction != null ){
			setupWithCaptions();
			CCAction.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the Closed Captions button with the button disabled for captions.
	 */
	public void showCCButtonWithCaptionsDisabled() {
		if (CCAction != null) {
			setupNoCaptions();
			CCAction.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hides the Closed Captions button
	 */
	public void hideCCButton() {
		if( CCAction != null )
			CCAction.setVisibility(View.GONE);
	}

	public void disableFullscreenButton()
	{
		if( mFullScreenBtn != null )
			mFullScreenBtn.setEnabled(false);
	}

	public void enableFullscreenButton()
	{
		if( mFullScreenBtn != null )
			mFullScreenBtn.setEnabled(true);
	}

	public void disableControlBarButtons(boolean value)
	{
		if( mFullScreenBtn != null )
			mFullScreenBtn.setEnabled(!value);

		if( mPlayPauseBtn != null )
			mPlayPauseBtn.setEnabled(!value);
	}

	public void setMax(int max)
	{
		// A max of 0 marks a live stream: the bar is pinned full and disabled, and mLive is set
		// for setProgress and the position handler.
		if( max == 0 )
		{
			mLive = true;
			mSeekbar.setMax(100);
			mSeekbar.setProgress(100);
			mSeekbar.setEnabled(false);
		}
		else
		{
			mLive = false;
			mSeekbar.setMax(max);
			mSeekbar.setProgress(0);
			mSeekbar.setEnabled(true);
		}
	}

	/**
	 * The share button's position on screen, or null when the bar has no share button (the
	 * layout holds none).
	 */
	public Point getShareControlPos()
	{
		if( mShareBtn == null )
			return null;
		int[] location = new int[2];
		mShareBtn.getLocationOnScreen(location);

		return new Point(location[0], location[1]);
	}

	private int mCurrentPosition = 0;
	public void setProgress(int position)
	{
		if( mLive )
		{
			mSeekbarPosText.setText(getStringFromSeconds(position));
		}
		else
		{
			// Updates are dropped while the thumb is held and for TIME_TO_CHANGE ms after a seek.
			// A position above the bar's max is also dropped, not clamped.
			if ( !isTouching() && (System.currentTimeMillis() - mLastChangePosRequest) > TIME_TO_CHANGE )
			{
				if( position <= mSeekbar.getMax() )
				{
					mSeekbar.setProgress(position);
					mSeekbarPosText.setText(getStringFromSeconds(position));
				}
			}
		}
	}

	public Boolean isTouching()
	{
		return mSeekbar.isPressed();
	}

	/**
	 * Splits seconds into h:mm:ss and drops the hours when they are 0. For example, 3725 gives
	 * m=62, s=5, h=1, m=2, which shows as "01:02:05", while 125 shows as "02:05".
	 */
	private static String getStringFromSeconds(int seconds)
	{
		int m = seconds / 60;
		int s = seconds - (m * 60);
		int h = m / 60;
		m = m - (h * 60);
		if (h > 0)
		{
			return String.format("%02d:%02d:%02d", h, m, s);
		}

		return String.format("%02d:%02d", m, s);
	}

	/**
	 * A true value shows the pause icon, because the button would then pause; false shows the play
	 * icon.
	 */
	public void setStatus(Boolean playing)
	{
		if (playing)
			mPlayPauseBtn.setImageResource(R.drawable.androidsdk_playpausectrl_pause);
		else mPlayPauseBtn.setImageResource(R.drawable.androidsdk_playpausectrl_play);
	}

	@Override public void setVideoPlayerContainer(VideoPlayerContainer container) {
		setVideoPlayerView(container);
	}

	@Override public void setChromecastButton(View castButton)
	{
		chromecastButton = castButton;
	}

	/**
	 * Only VISIBLE counts as visible. INVISIBLE and GONE both hide the bar through the same path,
	 * and showing still respects the veto flag.
	 */
	@Override public void setControlsVisibility(int visibility)
	{
		boolean isVisible = visibility == VISIBLE;
		manageControlBarVisibility(isVisible);
	}

	/**
	 * While casting, the seek bar and fullscreen button are hidden, but play/pause and the cast
	 * button stay visible. The icon is reset to play.
	 */
	@Override public void onCastAppInit()
	{
		LogManager.log(LOG_TAG, "onCastAppConnected");

		manageControlBarVisibility(true);
		mSeekbar.setVisibility(INVISIBLE);
		mFullScreenBtn.setVisibility(INVISIBLE);
		setStatus(false);
		mPlayPauseBtn.setVisibility(VISIBLE);
		if (chromecastButton != null) {
			chromecastButton.setVisibility(VISIBLE);
		}
	}

	@Override public void onCastAppConnected()
	{
		LogManager.log(LOG_TAG, "onCastAppConnected");
	}

	@Override public void onCastAppDisconnected()
	{
		LogManager.log(LOG_TAG, "onCastAppDisconnected");
	}

	/**
	 * A View holds a single click listener, so this replaces the built-in play/pause handling set
	 * in the constructor.
	 */
	@Override public void setPlayButtonClickListener(final OnClickListener onClickListener) {
		if (mPlayPauseBtn == null) {
			return ;
		}

		mPlayPauseBtn.setOnClickListener(onClickListener);
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public ICastEventsListener getCastEventsListener()
	{
		return this;
	}

	/**
	 * A null container detaches nothing and returns early, leaving the old player view in place.
	 * When config is loaded, controlsMode "none" starts the bar hidden and fullScreen picks the
	 * fullscreen button's visibility; without config, the bar is shown.
	 */
	@Deprecated
	public void setVideoPlayerView(VideoPlayerContainer videoContainer)
	{
		mVideoContainer = videoContainer;
		if( mVideoContainer == null )
			return;

		mVideoView = mVideoContainer.getVideoPlayer();
		// Registering for events and touches ties the bar to this view. Each call adds the
		// listener again.
		mVideoView.addEventsListener(this);
		mVideoView.setOnTouchListener(this);
        if (Config.getConfig().configLoaded){
			if ("none".equals(Config.getConfig().controlsMode)){
				this.setVisibility(View.INVISIBLE);
			} else {
				this.setVisibility(View.VISIBLE);
			}
			if (Config.getConfig().fullScreen){
				this.showFullscreenButton();
			} else {
				this.hideFullscreenButton();
			}
		}else {
			this.setVisibility(VISIBLE);
		}
	}

	public void setVideoAdsPlayerView(VideoBasedPlugin videoPlugin)
	{
		mAdsPlugin = videoPlugin;
	}

	@Override
	public boolean onPlayerEvent(int eventType)
	{
		// The event code is re-posted as a message so all widget changes run on the main looper,
		// whatever thread the player calls from. Returning true reports the event as taken.
		mUIEventsHandler.sendEmptyMessage(eventType);
		return true;
	}
	
	@Override
	public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2)
	{
		return false;
	}
	
	/**
	 * Main-looper handler shared by player events and the delayed hide message.
	 */
	public Handler mUIEventsHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case PLAYER_EVENT_TYPE_POSITION_UPDATE:
					final int progress = mVideoView.getCurrentTimelinePosition();
					// Positions of 0 or beyond the timeline are not stored as the current
					// position.
					if (progress != 0 &&  progress <= mVideoView.getTimelineDuration()) {
					    mCurrentPosition =  progress;
					}
					// This runs before the bar is filled so a duration change first resets the
					// bar's max.
					updateControls();
					// Live progress only updates the time text. For VOD the bar moves only when it
					// is untouched, outside the seek window, within max and nonzero.
					if (mLive) {
						mSeekbarPosText.setText(getStringFromSeconds(progress));
					} else {
						// Is not being used touches at the seekbar?
						if (!isTouching() && (System.currentTimeMillis() - mLastChangePosRequest) > TIME_TO_CHANGE) {
							// It can change the seakbar position?
							if (progress <= mSeekbar.getMax() && progress != 0 && !mVideoView.isLive()) {
								// fill seekbar
								mSeekbar.setProgress(progress);
								mSeekbarPosText.setText(getStringFromSeconds(progress));
							}
						}
					}
					break;
				case PLAYER_EVENT_TYPE_FINISHED:
					Log.d("UI", "FINISHED=false");
					setStatus(false);
					break;
				case PLAYER_EVENT_TYPE_PAUSE_REQUESTED:
					Log.d("UI", "PAUSE=true");
					setStatus(false);
					break;
				// Start of playback shows the seek bar, resets the auto-hide countdown and
				// schedules the config-driven hide.
				case PLAYER_EVENT_TYPE_STARTED:
					startAutoHideCountDown();
					mSeekbar.setVisibility(VISIBLE);
					mPlayPauseBtn.setEnabled(true);
					Log.d("UI", "PLAYING=true");
					Log.e("TEST", mVideoView.getCurrentBitrate() + " current bitrate");
					setStatus(true);
					// Setting -1 makes the next position update see a changed duration and rebuild
					// the controls for the new stream.
					currentDuration = -1;

					// Unlike manageControlBarVisibility, this path does not first remove a pending
					// hide, so more than one may be queued.
					if (Config.getConfig()._autoHideControlBar && Config.getConfig()._controlBarShowTime > 0) {
						mUIEventsHandler.sendEmptyMessageDelayed(COMMAND_HIDE_CONTROLBAR, Config.getConfig()._controlBarShowTime * 1000);
					}

					break;
				case PLAYER_EVENT_TYPE_LOAD_REQUESTED:
					Log.d("UI", "LOAD REQUESTED EVENT");
					mSeekbar.setEnabled(false);
					Log.d("UI", "LOAD REQUESTED=false");
					mPlayPauseBtn.setEnabled(true);
					setStatus(true);
					break;
				case PLAYER_EVENT_TYPE_RESUME_REQUESTED:
					setStatus(true);
					break;
				case COMMAND_HIDE_CONTROLBAR:
					if (Config.getConfig()._autoHideControlBar && Config.getConfig()._controlBarShowTime > 0) {
						// While the thumb is pressed the hide is put off by another full show
						// time, so the bar never vanishes under a drag.
						if (isTouching()) {
							mUIEventsHandler.sendEmptyMessageDelayed(COMMAND_HIDE_CONTROLBAR, Config.getConfig()._controlBarShowTime * 1000);
						} else {
							manageControlBarVisibility(false);
						}
					}
					break;
			}

			// Every message, including the hide command, still reaches Handler's base
			// handleMessage.
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Only a press on the player view toggles the bar. A touch on any other view that uses
		// this listener just restarts the countdown.
		if (event.getAction() == MotionEvent.ACTION_DOWN && v == mVideoView) {
			manageTouchEvents(event);
		}
		startAutoHideCountDown();
		// Returning false leaves the event unconsumed, so the touched view still gets its normal
		// handling.
		return false;
	}

	/**
	 * True shows the quality dialog and false hides it. The dialog is never null after
	 * construction.
	 */
	public void showQualityPicker(boolean value) {
		if (qualityPickerDialog != null) {
			if (value) {
				qualityPickerDialog.show();
			} else {
				qualityPickerDialog.hide();
			}
		}
	}

	public boolean isQualityPickerShowing() {
		if (qualityPickerDialog != null) {
			return qualityPickerDialog.isShowing();
		}
		return false;
	}

	/**
	 * GONE, not INVISIBLE, so a hidden settings button takes no room in the bar.
	 */
	public void showSettingsButton(boolean value) {
		if (value) {
			settingsButton.setVisibility(View.VISIBLE);
		} else {
			settingsButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The index is passed through unchanged as the dialog's checked item.
	 */
	public void setQualityLevel(int index) {
		if (qualityPickerDialog == null) return;
		qualityPickerDialog.setCheckedItem(index);
	}
}
