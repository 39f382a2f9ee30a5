package com.akamai.amp.plugins;

/**
 * A plugin that plays its own video over the content (an ads player, for instance). While it is
 * active the on-screen controls drive the plugin instead of the content.
 */
public interface VideoBasedPlugin
{
	/**
	 * True while the plugin owns the screen, so the controls must leave the content alone.
	 */
	public boolean isPluginActive();

	public boolean isPluginPlaying();

	public void pausePluginContent();

	public void resumePluginContent();
}
