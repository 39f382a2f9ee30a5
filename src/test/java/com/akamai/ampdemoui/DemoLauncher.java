package com.akamai.ampdemoui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.PlayerEvents;
import com.akamai.amp.media.VideoPlayerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.time.Duration;

/**
 * Starts the demo (MainActivity) in Robolectric on the URL given as first argument (and the licence
 * given as second, if any), runs the main looper for a while (-Ddemo.seconds, 10 by default),
 * printing the player events and the warnings and errors logged as they come, then prints what the
 * screen holds. Not a test: surefire leaves it out, as its name does not end in Test.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLauncher
{
	public static void main(String[] args)
	{
		if (args.length < 1)
		{
			System.out.println("usage: DemoLauncher URL [LICENSE]");
			System.exit(2);
		}
		System.setProperty("demo.url", args[0]);
		if (args.length > 1) System.setProperty("demo.license", args[1]);
		Result result = JUnitCore.runClasses(DemoLauncher.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.EXTRA_URL, System.getProperty("demo.url"))
				.putExtra(MainActivity.EXTRA_LICENSE, System.getProperty("demo.license"));
		// Warnings and errors the app logs (the licence check's refusal among them) come as they are logged.
		ShadowLog.stream = new PrintStream(System.out, true)
		{
			@Override
			public void println(String line)
			{
				if (line.startsWith("E/") || line.startsWith("W/")) super.println(line);
			}
		};
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
		// The player is made inside onCreate and plays at once: listen from the moment it is added.
		watchForPlayers((ViewGroup) controller.get().getWindow().getDecorView().findViewById(android.R.id.content));
		controller.setup();

		long seconds = Long.getLong("demo.seconds", 10);
		for (long ms = 0; ms < seconds * 1000; ms += 100)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println("--- screen after " + seconds + " s:");
		print(controller.get().getWindow().getDecorView(), "");
		controller.pause().stop().destroy();
	}

	private static void watchForPlayers(ViewGroup group)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			if (group.getChildAt(i) instanceof ViewGroup) watchForPlayers((ViewGroup) group.getChildAt(i));
		}
		group.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{
			@Override
			public void onChildViewAdded(View parent, View child)
			{
				if (child instanceof VideoPlayerView)
				{
					final VideoPlayerView player = (VideoPlayerView) child;
					player.addEventsListener(new IPlayerEventsListener()
					{
						int lastSecond = -1;

						@Override
						public boolean onPlayerEvent(int code)
						{
							// Position updates come often: one line a second is enough.
							if (code != PLAYER_EVENT_TYPE_POSITION_UPDATE)
								System.out.println("event " + code + " " + PlayerEvents.toString(code));
							else if (player.getCurrentStreamPosition() != lastSecond)
								System.out.println("position " + (lastSecond = player.getCurrentStreamPosition()) + " s");
							return true;
						}

						@Override
						public boolean onPlayerExtendedEvent(int code, int value1, int value2)
						{
							System.out.println("extended event " + code + " " + value1 + " " + value2);
							return true;
						}
					});
				}
				else if (child instanceof ViewGroup)
				{
					watchForPlayers((ViewGroup) child);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child)
			{
			}
		});
	}

	private static void print(View view, String indent)
	{
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID && view.getId() > 0)
		{
			try
			{
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			}
			catch (RuntimeException noName)
			{
				// an id made in code has no name
			}
		}
		line.append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
		if (view instanceof SeekBar) line.append(" ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax());
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
		{
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			if (res > 0) line.append(" [").append(view.getResources().getResourceEntryName(res)).append(']');
		}
		System.out.println(line);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
