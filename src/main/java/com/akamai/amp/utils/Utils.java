package com.akamai.amp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.akamai.amp.media.elements.AMPLibraryInfo;
import com.akamai.exoplayer2.util.AMPPreSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for the player: app and device information, Android version checks, host
 * handling for the downloaders, the user agent and the log lines of the debug report.
 */
public final class Utils
{
	private static final String TAG = "Utils";
	private static final String UNKNOWN = "unknown";

	private Utils() {}

	public static String getApplicationName(Context context)
	{
		try
		{
			return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static String getApplicationVersion(Context context)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName != null ? info.versionName : UNKNOWN;
		}
		catch (Exception e)
		{
			return UNKNOWN;
		}
	}

	public static String getDeviceInfo()
	{
		return "Manufacturer: " + Build.MANUFACTURER + "\n"
				+ "Model: " + Build.MODEL + "\n"
				+ "Device: " + Build.DEVICE + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
				+ "ABIs: " + Arrays.toString(Build.SUPPORTED_ABIS);
	}

	public static String getDeviceId(Context context)
	{
		String id = null;
		try
		{
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
			LogManager.error(TAG, e);
		}
		return id != null ? id : UNKNOWN;
	}

	/**
	 * Detaches the view from its parent, if it has one. A null view is ignored.
	 */
	public static void tryRemoveFromParent(View view)
	{
		if (view != null && view.getParent() instanceof ViewGroup)
		{
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/** Android 3.0 (API 11) or above. */
	public static boolean isAndroid30_orAbove()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** Android 3.1 (API 12) or above. */
	public static boolean isAndroid31_orAbove()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/** Android 4.0 (API 14) or above. */
	public static boolean isAndroid40_orAbove()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/** Android 4.1 (API 16) or above. */
	public static boolean isAndroid41_orAbove()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/** Android 6 (API 23) or above. */
	public static boolean isAndroid6_orAbove()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isFireTV(Context context)
	{
		boolean hasFeature = false;
		try
		{
			hasFeature = context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
		}
		catch (Exception e)
		{
			LogManager.error(TAG, e);
		}
		return hasFeature || (Build.MODEL != null && Build.MODEL.startsWith("AFT"));
	}

	/**
	 * Clears the device log, so the next debug report holds only the lines of the new playback.
	 */
	public static void resetLog()
	{
		try
		{
			Runtime.getRuntime().exec(new String[]{"logcat", "-c"}).waitFor();
		}
		catch (Exception e)
		{
			LogManager.log(TAG, "Could not clear the log: " + e);
		}
	}

	/**
	 * The lines of the device log that this process can read, or "" when there are none.
	 */
	public static String getLogLines()
	{
		StringBuilder lines = new StringBuilder();
		try
		{
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				lines.append(line).append("\n");
			}
			reader.close();
		}
		catch (Exception e)
		{
			LogManager.log(TAG, "Could not read the log: " + e);
		}
		return lines.toString();
	}

	/**
	 * The time from one date to the other in the given unit, truncated.
	 */
	public static long getDateDiff(Date from, Date to, TimeUnit unit)
	{
		return unit.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS);
	}

	/**
	 * True when both dates fall in the same second; two nulls are equal, a null and a date not.
	 */
	public static boolean equalDatesSecondLevel(Date first, Date second)
	{
		if (first == null || second == null)
		{
			return first == second;
		}
		return first.getTime() / 1000 == second.getTime() / 1000;
	}

	/**
	 * A host name that DNS resolves but Android's HTTP stack refuses, such as one with '_'. IP
	 * literals never count.
	 */
	public static boolean isNonStandardHost(String host)
	{
		return host != null && host.indexOf('_') >= 0;
	}

	/**
	 * The same URL with the host replaced by its IP address.
	 */
	public static URL setIPasHost(URL url) throws Exception
	{
		String ip = InetAddress.getByName(url.getHost()).getHostAddress();
		return new URL(url.getProtocol(), ip, url.getPort(), url.getFile());
	}

	/**
	 * The user agent set through the player's settings, or the SDK's own when none is set.
	 */
	public static String getDefaultUserAgent()
	{
		String userAgent = AMPPreSettings.getPreSettingsInstance().getUserAgent();
		if (userAgent != null && userAgent.length() > 0)
		{
			return userAgent;
		}
		return "AMPSDK/" + AMPLibraryInfo.VERSION + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * Logs an error when a module was built for another SDK version than this one.
	 */
	public static void checkModuleVersion(String tag, String moduleVersion)
	{
		if (!AMPLibraryInfo.VERSION.equals(moduleVersion))
		{
			LogManager.error(tag, "Module version " + moduleVersion + " does not match the SDK version " + AMPLibraryInfo.VERSION);
		}
	}
}
