package com.akamai.amp.media;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;

import java.util.ArrayList;
import java.util.List;

/** Records the container callbacks as an app would receive them. */
public class AppCallbacks implements VideoPlayerContainer.VideoPlayerContainerCallback {
    public final List<String> calls = new ArrayList<>();
    public MediaResource resource;

    @Override
    public void onVideoPlayerCreated() {
        calls.add("created");
    }

    @Override
    public void onResourceReady(MediaResource mediaResource) {
        resource = mediaResource;
        calls.add("ready");
    }

    @Override
    public void onResourceError(ErrorType errorType, Exception innerException) {
        calls.add("error " + errorType);
    }
}
