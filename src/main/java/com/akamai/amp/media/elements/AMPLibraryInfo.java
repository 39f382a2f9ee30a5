/*
 * Static SDK name and version strings, plus one process-wide mutable flag starting false.
 */
package com.akamai.amp.media.elements;

public class AMPLibraryInfo {
	public static final String NAME = "Akamai AMP SDK Android";
	public static final String VERSION = "9.0.5";
	public static final String EXO_VERSION = "2.9.6";

	public static boolean isUplynk = false;

}
