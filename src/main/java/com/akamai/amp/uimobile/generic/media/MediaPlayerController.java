/*
 * Control bar view laid over video playback, with play/pause, a seek bar with position text, a
 * jump-to-live label, a captions toggle and a fullscreen button; clicks go out to registered
 * listeners as button codes. Player events come in through onPlayerEvent and are posted to
 * mUIEventsHandler, where the seek bar range, progress and icons are updated. setVideoPlayerView
 * must be called before most controls act on the video, since they read mVideoView and
 * mVideoContainer. Visibility is driven by two timers, a fixed 5 second runnable and a
 * COMMAND_HIDE_CONTROLBAR message timed from Config, plus taps on the video that toggle the bar.
 */
package com.akamai.amp.uimobile.generic.media;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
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

import com.akamai.amp.config.Config;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.plugins.VideoBasedPlugin;
import com.akamai.amp.uimobile.R;
import com.akamai.amp.uimobile.listeners.IMediaPlayerControllerListener;

import java.util.ArrayList;

public class MediaPlayerController extends FrameLayout implements SeekBar.OnSeekBarChangeListener, IPlayerEventsListener, View.OnTouchListener {

	/**
	 * Passed to setCurrentFullScreenMode; any value other than UI_MODE_NON_FULLSCREEN is treated
	 * as fullscreen.
	 */
	public static final int UI_MODE_FULLSCREEN = 0;
	public static final int UI_MODE_NON_FULLSCREEN = 1;
	/**
	 * Goes through the same switch as the player event codes in mUIEventsHandler, so it must not
	 * equal any of them.
	 */
	private static final int COMMAND_HIDE_CONTROLBAR = 101;
	
	/**
	 * Every listener gets every event, in the order added; the same listener added twice is called
	 * twice, and there is no removal.
	 */
	private ArrayList<IMediaPlayerControllerListener> mListeners = new ArrayList<IMediaPlayerControllerListener>();

	private ImageButton mFullScreenBtn = null;
	private ImageButton mShareBtn = null;
	private ImageButton mPlayPauseBtn = null;

	private TextView liveAction = null;
	private TextView CCAction = null;
	
	private Context mContext;

	private VideoPlayerContainer mVideoContainer = null;
	private VideoPlayerView mVideoView = null;
	private SeekBar mSeekbar = null;
	private TextView mSeekbarPosText = null;
	/**
	 * Time in ms of the last seek bar release; for TIME_TO_CHANGE ms after it, reported positions
	 * do not move the thumb.
	 */
	private long mLastChangePosRequest = 0;

	private final int TIME_TO_CHANGE = 2000;
	/**
	 * Set by setMax(0): the stream has no fixed length, the bar is pinned full and only the
	 * position text follows playback.
	 */
	private Boolean mLive = false;
	private VideoBasedPlugin mAdsPlugin = null;
	/**
	 * Set by showControlBar(false); it blocks every later show, including taps and timers, until
	 * showControlBar(true).
	 */
	private Boolean mHideControlBar = false;
	private Boolean mFullScreen = false;
	/**
	 * Holds the last non-zero reported position, or the position at the moment of a pause; reset
	 * to 0 when a finished stream is replayed.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Tracks only pauses made through this button; pauses from player events do not change it.
	 */
	private boolean isPaused = false;
	private boolean captionsOn = true;


	/**
	 * Hides the bar 5 seconds after playback starts or the last touch; it runs apart from the
	 * Config-timed COMMAND_HIDE_CONTROLBAR message.
	 */
	private Runnable autoHideRunnable;
	private Handler autoHideHandler;

	public MediaPlayerController(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Hidden until setVideoPlayerView or showControlBar makes it visible.
		setVisibility(View.INVISIBLE);
		setBackgroundColor(getResources().getColor(R.color.androidsdk_control_bar_background_color));

		LayoutInflater.from(context)
				.inflate(R.layout.androidsdk_mediaplayercontroller, this, true);

		mSeekbar = (SeekBar) findViewById(R.id.androidsdk_seekbarCtrl);
		mSeekbarPosText = (TextView) findViewById(R.id.androidsdk_seekbarTextCtrl);

		mSeekbar.setEnabled(false);
		mSeekbar.setOnSeekBarChangeListener(this);
		mSeekbar.setThumbOffset(20);

		mPlayPauseBtn = (ImageButton) findViewById(R.id.androidsdk_playPauseCtrl);
		liveAction = (TextView) findViewById(R.id.androidsdk_seekToLiveAction);
		liveAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A duration of 0 means there is no seekable range, so the live label does
				// nothing.
				if (mVideoView.getStreamDuration() > 0) {
					calltoLivePoint();
				}

			}
		});


		CCAction = (TextView) findViewById(R.id.androidSdkCCAction);
		CCAction.setOnClickListener(onCCButtonClick());

		mPlayPauseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While an ad plugin is active the button toggles the ad content and shows the
				// ad's state; the video is left untouched.
				if (mAdsPlugin != null && mAdsPlugin.isPluginActive()) {
					if (mAdsPlugin.isPluginPlaying())
						mAdsPlugin.pausePluginContent();
					else
						mAdsPlugin.resumePluginContent();

					setStatus(mAdsPlugin.isPluginPlaying());
					return;
				}

				if (mVideoView == null) {
					return;
				}
				
				if (mVideoView.isPlaybackProcessInterrupted()) {
					return;
				}

				// A finished stream with a URL is loaded again from position 0 instead of being
				// resumed.
				if (mVideoView.isFinished() && mVideoView.getStreamUrl() != null && mVideoView.getStreamUrl().length() > 0) {
					mSeekbar.setProgress(0);
					mCurrentPosition = 0;
					mVideoContainer.prepareResource(mVideoView.getStreamUrl());
					fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_PLAY);
				} else if (isPaused) {
					mVideoView.resume();
					isPaused = false;
					fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_PLAY);
				} else {
					mCurrentPosition = mVideoView.getCurrentStreamPosition();
					mVideoView.pause();
					isPaused = true;
					fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_PAUSE);
				}

				// The icon follows the player's own paused state, not isPaused.
				setStatus(!mVideoView.isPaused());
			}
		});
		mFullScreenBtn = (ImageButton) findViewById(R.id.androidsdk_fullscreenCtrl);
		mFullScreenBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_FULLSCREEN);
			}
		});

		autoHideRunnable = new Runnable() {
			@Override
			public void run() {

				// This only hides, so a bar hidden when the wait ran out stays hidden.
				if(getVisibility() == View.VISIBLE) {
					manageControlBarVisibility(false);
				}
			}
		};
		// Created with no looper argument, so it runs on the thread that builds the view.
		autoHideHandler = new Handler();

	}

	public Context getViewContext() {
		return mContext;
	}

	private void fadeTransition(boolean fadeOut){
	}
	
	public void setCurrentFullScreenMode(int mode) {
		if (mode == UI_MODE_NON_FULLSCREEN) {
			mFullScreen = false;
			mFullScreenBtn.setImageResource(R.drawable.androidsdk_fullscreen_btn);
		} else {
			mFullScreen = true;
			mFullScreenBtn.setImageResource(R.drawable.androidsdk_non_fullscreen_btn);
		}
	}
	
	public boolean isFullScreenMode(){
		return mFullScreen;
	}
	
	public void setEventsListener(IMediaPlayerControllerListener listener) {
		mListeners.add(listener);
	}

	private void fireEvent(int btn) {
		for (int i = 0; i < mListeners.size(); i++) {
			mListeners.get(i).onButtonClicked(btn);
		}
	}

	/**
	 * Seeks to the live edge and puts the thumb at the end of the range; white text marks "at
	 * live", and onStopTrackingTouch turns it grey when the thumb is released elsewhere.
	 */
	private void calltoLivePoint(){
		liveAction.setTextColor(Color.WHITE);
		mVideoView.seekToLive();
		mSeekbar.setProgress(mVideoView.getStreamDuration());
		mSeekbarPosText.setText(getStringFromSeconds(mVideoView.getStreamDuration()));

	}

	/**
	 * Turns player callbacks into messages so all UI changes run on this handler's thread, in
	 * arrival order.
	 */
	public Handler mUIEventsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case PLAYER_EVENT_TYPE_FINISHED:
					Log.d("UI", "FINISHED=false");
					setStatus(false);

					break;
				case PLAYER_EVENT_TYPE_STARTED:

					startAutoHideCountDown();
					mSeekbar.setVisibility(VISIBLE);
					mPlayPauseBtn.setEnabled(true);
					Log.d("UI", "PLAYING=true");
					setStatus(true);

					// With a known duration it becomes the seek range; a live stream with one
					// shows its DVR position first and then jumps to the live edge. With no
					// duration the bar is set full and disabled.
					if (mVideoView.getStreamDuration() > 0){
						mSeekbar.setMax(mVideoView.getStreamDuration());
						mSeekbar.setEnabled(true);
						if(mVideoView.isLive()) {
							liveAction.setVisibility(View.VISIBLE);
							mSeekbar.setProgress(mVideoView.getPositionInDVR());
							mSeekbarPosText.setText(getStringFromSeconds(mVideoView.getPositionInDVR()));
							calltoLivePoint();
						}
						else {
							liveAction.setVisibility(View.GONE);
						}

					} else {
						liveAction.setVisibility(View.VISIBLE);
						mSeekbar.setMax(100);
						mSeekbar.setProgress(100);
						mSeekbar.setEnabled(false);
					}

					// Show time is in seconds; for example 5 schedules the hide after 5000 ms.
					if(Config.getConfig()._autoHideControlBar && Config.getConfig()._controlBarShowTime > 0){
						mUIEventsHandler.sendEmptyMessageDelayed(COMMAND_HIDE_CONTROLBAR,Config.getConfig()._controlBarShowTime*1000);
					}

					break;
				case PLAYER_EVENT_TYPE_PAUSE_REQUESTED:
					Log.d("UI", "PAUSE=true");
					setStatus(false);
					break;
				case PLAYER_EVENT_TYPE_RESUME_REQUESTED:
					setStatus(true);
					break;
				case PLAYER_EVENT_TYPE_LOAD_REQUESTED:
					Log.d("UI", "LOAD REQUESTED EVENT");
					mSeekbar.setEnabled(false);
					Log.d("UI", "LOAD REQUESTED=false");
					mPlayPauseBtn.setEnabled(true);
					setStatus(true);

					break;
				// Zero positions are not stored. In live mode only the text changes; otherwise the
				// thumb moves only if the bar is not pressed, more than 2000 ms have passed since
				// the last release, and the position is non-zero, within range and not on a live
				// stream. An update 1500 ms after a release is dropped.
				case PLAYER_EVENT_TYPE_POSITION_UPDATE: {
					int progress = mVideoView.getCurrentStreamPosition();
					if(progress != 0) {
						mCurrentPosition = progress;
					}
					if (mLive) {
						mSeekbarPosText.setText(getStringFromSeconds(progress));
					} else if (!isTouching() &&
							System.currentTimeMillis() - mLastChangePosRequest > TIME_TO_CHANGE) {
						if (progress <= mSeekbar.getMax() && progress != 0 && !mVideoView.isLive()) {
							mSeekbar.setProgress(progress);
							mSeekbarPosText.setText(getStringFromSeconds(progress));
						}
					}
					break;
				}
				case COMMAND_HIDE_CONTROLBAR: {

					if(Config.getConfig()._autoHideControlBar && Config.getConfig()._controlBarShowTime > 0){
						// While the seek bar is pressed the hide is put off by another full show
						// time instead of running.
						if(isTouching()){
							mUIEventsHandler.sendEmptyMessageDelayed(COMMAND_HIDE_CONTROLBAR,Config.getConfig()._controlBarShowTime*1000);
						}else {
							manageControlBarVisibility(false);
						}
					}
					break;
				}
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Removing first leaves at most one pending run, so each call restarts the full 5 seconds.
	 */
	private void startAutoHideCountDown(){
		autoHideHandler.removeCallbacks(autoHideRunnable);
		autoHideHandler.postDelayed(autoHideRunnable,5000);
	}
	/**
	 * A press on the video flips the bar: visible goes to hidden, hidden goes to shown.
	 */
	private void manageTouchEvents(MotionEvent event){
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(getVisibility() == View.VISIBLE){
				manageControlBarVisibility(false);
			}else {
				manageControlBarVisibility(true);
			}
		}
	}

	/**
	 * Records the choice before applying it, so showControlBar(false) also stops later automatic
	 * shows.
	 */
	public void showControlBar(boolean visible) {
		mHideControlBar = !visible;
		manageControlBarVisibility(visible);
	}

	/**
	 * Hiding always goes through; showing is refused while mHideControlBar is set.
	 */
	private void manageControlBarVisibility(boolean visible) {
		if (visible) {
			if (mHideControlBar) {
				return;
			}
			setVisibility(View.VISIBLE);
			if(Config.getConfig()._autoHideControlBar && Config.getConfig()._controlBarShowTime > 0){
				// A hide left from an earlier show is dropped so the bar stays up for the full time.
				mUIEventsHandler.removeMessages(COMMAND_HIDE_CONTROLBAR);
				mUIEventsHandler.sendEmptyMessageDelayed(COMMAND_HIDE_CONTROLBAR,Config.getConfig()._controlBarShowTime*1000);
			}
		} else {
			setVisibility(View.INVISIBLE);
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mVideoView == null) {
			return;
		}
		mLastChangePosRequest = System.currentTimeMillis();
		int position = seekBar.getProgress();
		// On a live stream with no duration the progress is a percent of the DVR length; for a DVR
		// length of 600 and progress 50 the seek goes to 300.
		if(mVideoView.isLive()) {
			if (mVideoView.getStreamDuration() == 0)
				position = (int) mVideoView.getDVRLength()*position / 100;
			else {
				if (position == mVideoView.getStreamDuration()) {
					liveAction.setTextColor(Color.WHITE);

				} else {
					liveAction.setTextColor(Color.GRAY);
				}
			}
		}
		// Releasing the thumb on a finished stream loads it again instead of seeking; while paused
		// the seek is made too, and playback stays paused.
		if (mVideoView.isFinished() && mVideoView.getStreamUrl() != null && mVideoView.getStreamUrl().length() > 0) {
			mVideoContainer.prepareResource(mVideoView.getStreamUrl());
		} else {
			mVideoView.seek(position);
		}
		
		// In live mode the text is left to position updates.
		if (!mLive) {
			mSeekbarPosText.setText(getStringFromSeconds(position));
		}
		fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_SEEK);
	}

	public void disableSeekBar(boolean disable) {
		if (mSeekbar != null)
			mSeekbar.setEnabled(!disable);
	}

	public void hideFullscreenButton() {
		if (mFullScreenBtn != null)
			mFullScreenBtn.setVisibility(View.GONE);
	}

	public void showFullscreenButton() {
		if (mFullScreenBtn != null)
			mFullScreenBtn.setVisibility(View.VISIBLE);


	}

	private View.OnClickListener onCCButtonClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(captionsOn){
					fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_CAPTIONS_OFF);
					setupNoCaptions();
				}else{
					fireEvent(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_CAPTIONS_ON);
					setupWithCaptions();
				}
			}
		};
	}

	private void setupWithCaptions() {
		captionsOn=true;
		CCAction.setTextColor(Color.WHITE);
	}

	private void setupNoCaptions() {
		captionsOn=false;
		CCAction.setTextColor(Color.GRAY);
	}

	public void showCCButtonWithCaptionsEnabled() {
		if(CCAction!=null){
			setupWithCaptions();
			CCAction.setVisibility(View.VISIBLE);
		}
	}

	public void showCCButtonWithCaptionsDisabled() {
		if(CCAction!=null){
			setupNoCaptions();
			CCAction.setVisibility(View.VISIBLE);
		}
	}


	public void hideCCButton() {
		if(CCAction!=null){
			CCAction.setVisibility(View.GONE);
		}
	}

	public void disableFullscreenButton() {
		if (mFullScreenBtn != null)
			mFullScreenBtn.setEnabled(false);
	}

	public void enableFullscreenButton() {
		if (mFullScreenBtn != null)
			mFullScreenBtn.setEnabled(true);

	}

	public void disableControlBarButtons(boolean disable) {
		if (mFullScreenBtn != null) {
			mFullScreenBtn.setEnabled(!disable);
		}
		if (mPlayPauseBtn != null) {
			mPlayPauseBtn.setEnabled(!disable);
		}
	}


	/**
	 * A max of 0 marks a live stream: range 0..100, thumb full, seeking off. Any other value sets
	 * that range, starts at 0 and enables seeking.
	 */
	public void setMax(int max) {
		if (max == 0) {
			mLive = true;
			mSeekbar.setMax(100);
			mSeekbar.setProgress(100);
			mSeekbar.setEnabled(false);
		} else {
			mLive = false;
			mSeekbar.setMax(max);
			mSeekbar.setProgress(0);
			mSeekbar.setEnabled(true);
		}
	}

	// Null when the bar has no share button (the layout holds none).
	public Point getShareControlPos() {
		if (mShareBtn == null) {
			return null;
		}
		int[] viewCoords=new int[2];
		mShareBtn.getLocationOnScreen(viewCoords);
		return new Point(viewCoords[0],viewCoords[1]);
	}


	/**
	 * Same gating as the handler's position updates, but zero positions are shown too and there is
	 * no live-stream check.
	 */
	public void setProgress(int progress) {
		if (mLive) {
			mSeekbarPosText.setText(getStringFromSeconds(progress));
		} else if (!isTouching() &&
				System.currentTimeMillis() - mLastChangePosRequest > TIME_TO_CHANGE) {
			if (progress <= mSeekbar.getMax()) {
				mSeekbar.setProgress(progress);
				mSeekbarPosText.setText(getStringFromSeconds(progress));
			}
		}
	}


	/**
	 * The seek bar's pressed state stands for a drag in progress; it gates position updates and
	 * the Config-timed hide.
	 */
	public Boolean isTouching() {
		return mSeekbar.isPressed();
	}

	/**
	 * Under an hour the result is mm:ss; 125 gives "02:05". From 60 minutes on it is hh:mm with
	 * seconds dropped; 3725 gives "01:02".
	 */
	private String getStringFromSeconds(int totalSeconds) {
		int minutes = totalSeconds / 60;
		int seconds = 0;
		String result = "";
		if (minutes > 59){
			int hours = totalSeconds / 3600;
			minutes = (totalSeconds % 3600) / 60;
			result = String.format("%02d:%02d", hours, minutes);
		} else {
			seconds = totalSeconds % 60;
			result = String.format("%02d:%02d", minutes, seconds);
		}

		return result;
	}

	/**
	 * True shows the pause icon, because the button would then pause; false shows play.
	 */
	public void setStatus(Boolean playing) {
		if (playing)
			mPlayPauseBtn.setImageResource(R.drawable.androidsdk_playpausectrl_pause);
		else
			mPlayPauseBtn.setImageResource(R.drawable.androidsdk_playpausectrl_play);

	}

	/**
	 * Registers this bar for the player's events and for touches on the video view. When a config
	 * is loaded, controlsMode "none" keeps the bar hidden and the fullScreen flag shows or hides
	 * the fullscreen button; without one the bar is shown.
	 */
	public void setVideoPlayerView(VideoPlayerContainer viewContainer) {
		mVideoContainer = viewContainer;
		if (mVideoContainer == null) {
			return;
		}
		mVideoView = mVideoContainer.getVideoPlayer();
		mVideoView.addEventsListener(this);
		mVideoView.setOnTouchListener(this);
		if(Config.getConfig().configLoaded){
			if("none".equals(Config.getConfig().controlsMode)){
				setVisibility(INVISIBLE);
			}else{
				setVisibility(VISIBLE);
			}
			if(Config.getConfig().fullScreen){
				showFullscreenButton();
			}else{
				hideFullscreenButton();
			}

		}else{
			setVisibility(VISIBLE);
		}


	}

	public void setVideoAdsPlayerView(VideoBasedPlugin adsView) {
		mAdsPlugin = adsView;
	}


	@Override
	public boolean onPlayerEvent(int eventType) {
		// The event code becomes the message's what value, handled in mUIEventsHandler.
		mUIEventsHandler.sendEmptyMessage(eventType);
		return true;
	}

	@Override
	public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
		// Extended events are not handled here.
		return false;
	}

	/**
	 * Only a press on the video view toggles the bar, but every touch restarts the 5 second
	 * countdown; returning false leaves the touch to other handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(v == mVideoView){
				manageTouchEvents(event);
			}
		}
		startAutoHideCountDown();
		return false;
	}


}
