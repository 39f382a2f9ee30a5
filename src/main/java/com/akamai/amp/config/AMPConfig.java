package com.akamai.amp.config;

import com.akamai.amp.media.elements.Media;

/**
 * A config built in code, the counterpart of a JSON or XML config. Set what is needed and hand it
 * to VideoPlayerContainer.setConfig(AMPConfig) after the container is constructed (constructing
 * a container clears the global Config).
 */
public class AMPConfig {

    private Media media;
    private String feedURL;
    private String feedData;
    private String controlsMode;
    private Boolean autoplay;
    private Boolean fullScreen;
    private Boolean captionsEnabled;

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setFeedURL(String feedURL) {
        this.feedURL = feedURL;
    }

    public void setFeedData(String feedData) {
        this.feedData = feedData;
    }

    public void setControlsMode(String controlsMode) {
        this.controlsMode = controlsMode;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setCaptionsEnabled(boolean captionsEnabled) {
        this.captionsEnabled = captionsEnabled;
    }

    /**
     * Copies the values that were set into the global Config and marks it loaded.
     */
    public void assignConfigToPlayer() {
        Config config = Config.getConfig();
        if (media != null) config.media = media;
        if (feedURL != null) config.feedURL = feedURL;
        if (feedData != null) config.feedData = feedData;
        if (controlsMode != null) config.controlsMode = controlsMode;
        if (autoplay != null) config.autoplay = autoplay;
        if (fullScreen != null) config.fullScreen = fullScreen;
        if (captionsEnabled != null) config.captionsEnabled = captionsEnabled;
        config.configLoaded = true;
    }
}
