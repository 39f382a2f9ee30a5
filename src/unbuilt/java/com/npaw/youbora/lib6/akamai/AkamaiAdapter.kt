/*
 * Connects an Akamai VideoPlayerView to a Youbora PlayerAdapter. A listener turns player event
 * codes into the adapter's fire calls for start, join, buffering, pause, resume, seek and stop.
 * The getters read position, bitrate, size, title, frames, latency and resource from the player,
 * and some fall back to the superclass. firstPlayhead and sentToBackground carry state between
 * event branches. A play request or a return from background records a starting playhead, and
 * later position updates compare against it to fire join.
 */
package com.npaw.youbora.lib6.akamai

import com.akamai.amp.media.IPlayerEventsListener
import com.akamai.amp.media.VideoPlayerView
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.PlayerAdapter

class AkamaiAdapter(player: VideoPlayerView) : PlayerAdapter<VideoPlayerView>(player) {

    /**
     * Starting playhead in seconds, as returned by getPlayhead; join detection measures progress
     * from here.
     */
    var firstPlayhead = 0.0
    /**
     * Set when the app goes to background and cleared after the foreground restart, so only a
     * foreground event that follows a background event restarts the view.
     */
    var sentToBackground = false

    private val eventListener = object: IPlayerEventsListener{

        // Raw Akamai player event codes
        override fun onPlayerEvent(event: Int): Boolean {
            when (event){
                IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE -> {
                    // With firstPlayhead 5.0, an update at 5.05 fires nothing and one at 5.2 fires
                    // join; a null playhead skips it, and each qualifying update calls fireJoin
                    // again.
                    getPlayhead()?.takeIf { it > firstPlayhead + 0.1 }?.let {
                        fireJoin()
                    }
                }
                IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING -> fireBufferBegin()
                IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING -> fireBufferEnd()
                IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED -> fireResume()
                IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED -> firePause()
                IPlayerEventsListener.PLAYER_EVENT_APP_SENT_TO_BACKGROUND -> sentToBackground = true
                IPlayerEventsListener.PLAYER_EVENT_APP_SENT_TO_FOREGROUND -> {
                    if (sentToBackground) {
                        getPlayhead()?.let {
                            firstPlayhead = it
                        }
                        fireStart()
                        sentToBackground = false
                    }
                }
                IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_STARTED -> fireSeekBegin()
                // Seek end is reported whenever a chunk finishes loading.
                IPlayerEventsListener.PLAYER_EVENT_CHUNK_LOAD_COMPLETE -> fireSeekEnd()
                IPlayerEventsListener.PLAYER_EVENT_TYPE_STOP_PLAYING -> {
                    fireStop()
                }
                IPlayerEventsListener.PLAYER_EVENT_TYPE_PLAY_REQUESTED -> {
                    // A null or zero playhead sets firstPlayhead to 0.
                    firstPlayhead = getPlayhead()?.takeIf { it > 0 } ?: 0.0
                    fireStart()
                }

            }
            // Returns true for every code, handled or not.
            return true
        }

        override fun onPlayerExtendedEvent(p0: Int, p1: Int, p2: Int): Boolean {
            TODO("not implemented")
        }
    }

    /**
     * Listeners are attached as soon as the adapter is built.
     */
    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()

        player?.addEventsListener(eventListener)
    }

    override fun unregisterListeners() {
        // Removal runs before the superclass teardown, reversing the order used in
        // registerListeners.
        player?.removeEventsListener(eventListener)
        super.unregisterListeners()
    }

    override fun getPlayhead(): Double? {
        // Milliseconds become seconds, e.g. 12500 gives 12.5; a null player uses the superclass
        // value.
        return player
                ?.currentStreamPositionMS
                ?.div(1000.0)
                ?: super.getPlayhead()
    }

    override fun getRendition(): String? {
        // The superclass value is kept unless both the player and a bitrate are present; then
        // width, height and bitrate build the string.
        var rendition = super.getRendition()
        player?.let {
            getBitrate()?.let { bit ->
                rendition = YouboraUtil.buildRenditionString(it.width, it.height, bit.toLong())
            }
        }
        return rendition
    }

    override fun getPlayerName(): String? {
        return "Akamai"
    }

    override fun getBitrate(): Long? {
        return player?.currentBitrate
    }

    override fun getTitle(): String? {
        return player?.mediaResource?.title
    }

    override fun getDroppedFrames(): Int? {
        return player?.dropFramesCount
    }

    override fun getLatency(): Double? {
        return player?.latency
    }

    override fun getPlayerVersion(): String? {
        return player?.versionDescription
    }

    override fun getResource(): String? {
        return player?.mediaResource?.resourceUrl
    }

    override fun getDuration(): Double? {
        return player?.mediaResource?.duration?.toDouble()
    }

    override fun getVersion(): String {
        return "6.7.1" + "-" + getPlayerName()
    }


}
