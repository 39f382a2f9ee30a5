/*
 * Puts a static on/off switch in front of android.util.Log: messages are forwarded only while
 * logging is enabled, which is the default.
 */
package com.akamai.amp.utils;

import android.util.Log;

public class LogManager
{
	private static final String AMP_VERSION = "AMP SDK v9.0.5";

	private static boolean mLogEnabled = true;

	public interface Logs
	{
		void log(String text);
	}

	public static boolean isLogEnabled()
	{
		return mLogEnabled;
	}

	public static void setLogEnabled(boolean activate)
	{
		mLogEnabled = activate;
		// Only enabling is announced, since a disabled logger stays silent.
		if(mLogEnabled)
			Log.i(AMP_VERSION, "LogManager.setLogEnabled(" + mLogEnabled + ")");
	}

	public static void log(String tag, String s)
	{
		if(mLogEnabled)
		{
			Log.d(tag, s);
		}
	}

	public static void error(String tag, String s)
	{
		if (mLogEnabled)
		{
			Log.e(tag, s);
		}
	}

	public static void error(String tag, String s, Exception e)
	{
		if (mLogEnabled)
		{
			Log.e(tag, s, e);
		}
	}

	public static void error(String tag, Exception e)
	{
		// A null exception is skipped, because its toString would fail.
		if(mLogEnabled && e != null)
		{
			Log.e(tag, e.toString(), e);
		}
	}
}
