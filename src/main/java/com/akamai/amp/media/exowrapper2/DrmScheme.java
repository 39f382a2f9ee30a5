package com.akamai.amp.media.exowrapper2;

/**
 * The DRM systems a MediaResource can carry a key for. The lower-cased name is the scheme name
 * the player uses to find the DRM system.
 */
public enum DrmScheme {
    WIDEVINE,
    PLAYREADY,
    CLEARKEY
}
