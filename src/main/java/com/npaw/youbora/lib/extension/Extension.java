/*
 * Base class between a player and the tracking that owns it. Every getter returns null until a
 * subclass overrides it, and every fire method turns one player event into a service path and a
 * parameter map handed to the onEvent function. Until setOnEvent is called, fired events are
 * dropped. registerListeners and unregisterListeners are empty hooks for subclasses.
 */
package com.npaw.youbora.lib.extension;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Base of the player extensions. An extension reads its player's values through the getters
 * and reports the player's events with the fire methods; the tracking that owns it sets
 * {@link #setOnEvent} and {@link #setOnMonitorEnabled}. Getters return null when unknown.
 *
 * @param <T> the player type
 */
public abstract class Extension<T> {

    private final T player;
    /**
     * Volatile, so a function set on one thread is seen by fires on another.
     */
    private volatile Function3<String, Map<String, String>, Boolean, Unit> onEvent;
    private volatile Function3<Boolean, Boolean, Long, Unit> onMonitorEnabled;

    public Extension(T player) {
        this.player = player;
    }

    public T getPlayer() {
        return player;
    }

    public Function3<String, Map<String, String>, Boolean, Unit> getOnEvent() {
        return onEvent;
    }

    public void setOnEvent(Function3<String, Map<String, String>, Boolean, Unit> onEvent) {
        this.onEvent = onEvent;
    }

    public Function3<Boolean, Boolean, Long, Unit> getOnMonitorEnabled() {
        return onMonitorEnabled;
    }

    public void setOnMonitorEnabled(Function3<Boolean, Boolean, Long, Unit> onMonitorEnabled) {
        this.onMonitorEnabled = onMonitorEnabled;
    }

    /**
     * Empty here, for subclasses to override.
     */
    public void registerListeners() {
    }

    public void unregisterListeners() {
    }

    // region GETTERS
    public Double getPlayhead() {
        // Boxed return types let null stand for an unknown value, apart from 0.
        return null;
    }

    public Double getPlayrate() {
        return null;
    }

    public Long getBitrate() {
        return null;
    }

    public Double getDuration() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getResource() {
        return null;
    }

    public Integer getMediaHeight() {
        return null;
    }

    public Integer getMediaWidth() {
        return null;
    }

    public String getPlayerVersion() {
        return null;
    }

    public String getPlayerName() {
        return null;
    }

    public String getVersion() {
        return null;
    }

    // region FIRE
    public void fireStart() {
        // Each call passes a new map, so no map is shared between events.
        fire("/infinity/video/start", new HashMap<String, String>(), false);
    }

    public void fireJoin() {
        fire("/infinity/video/joinTime", new HashMap<String, String>(), false);
    }

    public void firePause() {
        fire("/infinity/video/pause", new HashMap<String, String>(), false);
    }

    public void fireResume() {
        fire("/infinity/video/resume", new HashMap<String, String>(), false);
    }

    /** A buffer reported during a seek is part of the seek. */
    public void fireBufferBegin() {
        fire("/infinity/video/bufferBegin", new HashMap<String, String>(), false);
    }

    public void fireBufferEnd() {
        // The end of a buffer goes under the bufferUnderrun path, the same one PlayheadMonitor
        // sends when the playhead moves again.
        fire("/infinity/video/bufferUnderrun", new HashMap<String, String>(), false);
    }

    /** A seek reported during a buffer takes the buffer over. */
    public void fireSeekBegin() {
        // The only fire call that passes true as the convert flag.
        fire("/infinity/video/seekBegin", new HashMap<String, String>(), true);
    }

    public void fireSeekEnd() {
        // The end of a seek goes under the plain seek path.
        fire("/infinity/video/seek", new HashMap<String, String>(), false);
    }

    public void fireStop() {
        fire("/infinity/video/stop", new HashMap<String, String>(), false);
    }

    public void fireError(String errorCode, String message) {
        fire("/infinity/video/error", errorParams(errorCode, message), false);
    }

    protected void fire(String event, Map<String, String> params, boolean convert) {
        // Read once into a local, so a setOnEvent(null) on another thread between the check and
        // the call cannot cause a NullPointerException.
        Function3<String, Map<String, String>, Boolean, Unit> listener = onEvent;
        if (listener != null) {
            listener.invoke(event, params, convert);
        }
    }

    private static Map<String, String> errorParams(String errorCode, String message) {
        Map<String, String> params = new HashMap<>();
        // A null code or message is left out of the map, so fireError(null, null) sends an empty
        // one.
        if (errorCode != null) params.put("errorCode", errorCode);
        if (message != null) params.put("msg", message);
        return params;
    }
}
