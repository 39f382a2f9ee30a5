/*
 * Plays the Intent's stream through the layout's player container, with on-screen controls and,
 * when asked, analytics. onCreate registers this activity as the container's callback and requests
 * the resource. When the container reports its view, onVideoPlayerCreated applies the licence,
 * progress bar, controls and analytics adapter, and onResourceReady starts playback. The
 * activity's pause, resume and destroy are passed on to the container.
 */
package com.akamai.ampdemoui;

import android.app.Activity;
import android.os.Bundle;

import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.uimobile.media.MediaPlayerController;
import com.akamai.amp.utils.LogManager;
import com.npaw.youbora.lib.ClientOptions;
import com.npaw.youbora.lib.YouboraClient;
import com.npaw.youbora.lib6.akamai.video.AkamaiAdapter;

/**
 * Plays the stream URL given in the launching Intent (extra "url"), with the licence given in
 * the extra "license", under the on-screen controls.
 */
public class MainActivity extends Activity implements VideoPlayerContainer.VideoPlayerContainerCallback
{
	private static final String	TAG				= "MainActivity";
	public static final String	EXTRA_URL		= "url";
	public static final String	EXTRA_LICENSE	= "license";

	private VideoPlayerContainer	videoPlayerContainer;
	private MediaPlayerController	playerControls;
	private YouboraClient			youboraClient;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		videoPlayerContainer = (VideoPlayerContainer) findViewById(R.id.playerViewCtrl);
		playerControls = (MediaPlayerController) findViewById(R.id.playerControls);

		// Registered before the prepareResource call below, so the callbacks that request leads to
		// find this activity already in place.
		videoPlayerContainer.addVideoPlayerContainerCallback(this);
		// Analytics, when the Intent gives an account code (extras "accountCode", "host", "app.https").
		if (getIntent().hasExtra(ClientOptions.Keys.ACCOUNT_CODE))
		{
			// Built from every Intent extra; fillOptionsWithBundle then reads those raw values
			// into the options' properties.
			ClientOptions youboraOptions = new ClientOptions(getIntent().getExtras());
			youboraOptions.fillOptionsWithBundle();
			youboraClient = new YouboraClient(youboraOptions, getApplicationContext());
			youboraClient.setActivity(this);
		}
		videoPlayerContainer.prepareResource(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void onVideoPlayerCreated()
	{
		// The licence is read from the Intent each time a view is created, so every new player
		// gets it.
		videoPlayerContainer.getVideoPlayer().setLicense(getIntent().getStringExtra(EXTRA_LICENSE));
		videoPlayerContainer.getVideoPlayer().setProgressBarControl(findViewById(R.id.progressBar));
		playerControls.setVideoPlayerContainer(videoPlayerContainer);
		// Null when the Intent had no account code, and then no adapter is attached.
		if (youboraClient != null)
			youboraClient.getVideo().setExtension(new AkamaiAdapter(videoPlayerContainer.getVideoPlayer()));
	}

	@Override
	public void onResourceReady(MediaResource mediaResource)
	{
		videoPlayerContainer.getVideoPlayer().play(mediaResource);
	}

	@Override
	public void onResourceError(ErrorType errorType, Exception innerException)
	{
		LogManager.error(TAG, "Resource error " + errorType, innerException);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		videoPlayerContainer.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		videoPlayerContainer.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The container's destroy runs before the activity's own.
		videoPlayerContainer.onDestroy();
		super.onDestroy();
	}
}
