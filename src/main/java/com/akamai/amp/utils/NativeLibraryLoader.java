package com.akamai.amp.utils;

/**
 * Loads a native library without letting a missing or broken library stop the caller.
 */
public final class NativeLibraryLoader
{
	private NativeLibraryLoader() {}

	/**
	 * Returns true once the library is loaded; false, with a log entry, when it can't be.
	 */
	public static boolean load(String libName, String tag)
	{
		try
		{
			System.loadLibrary(libName);
			return true;
		}
		catch (Throwable t)
		{
			LogManager.error(tag, "Could not load native library " + libName + ": " + t);
			return false;
		}
	}
}
