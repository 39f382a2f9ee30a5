/*
 * Bridges an Akamai VideoPlayerView to the VideoExtension reporting base: a listener object maps
 * each player event code to a fire* call, and the getters read metrics straight from the player.
 * The listener is added in init and removed through unregisterListeners. firstPlayhead and
 * sentToBackground are shared by the play-requested, position-update and foreground cases: a start
 * records the playhead, position updates join once the playhead passes it, and a return from
 * background starts the view again.
 */
package com.npaw.youbora.lib6.akamai.video

import com.akamai.amp.media.IPlayerEventsListener
import com.akamai.amp.media.VideoPlayerView
import com.npaw.youbora.lib.video.VideoExtension

/** Akamai-SDK plugin for YouboraLib.  */
class AkamaiAdapter(player: VideoPlayerView) : VideoExtension<VideoPlayerView?>(player) {
    // Player params
    var firstPlayhead = 0.0
    /**
     * Set only by the background event and cleared after a foreground restart, so a foreground
     * event with no prior background does nothing.
     */
    var sentToBackground = false

    private val eventListener: IPlayerEventsListener = object : IPlayerEventsListener {
        override fun onPlayerEvent(code: Int): Boolean {
            when (code) {
                IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED -> firePause()
                IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED -> fireResume()
                IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING -> fireBufferBegin()
                IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING -> fireBufferEnd()
                IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_STARTED -> fireSeekBegin()
                // The seek end is tied to the chunk-load-complete event rather than to a separate
                // seek-finished event.
                IPlayerEventsListener.PLAYER_EVENT_CHUNK_LOAD_COMPLETE -> fireSeekEnd()
                // The error code and exception are both sent as strings; a null player or a null
                // value sends null in that slot.
                IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR -> fireError(player?.getLastErrorCode()?.toString(), player?.getLastException()?.toString())
                // Playhead update: join once playback moved past the start position
                IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE -> {
                    // For example, with firstPlayhead 12.0, a position of 12.05 s does not join
                    // but 12.2 s does; every later update that passes the check calls fireJoin
                    // again.
                    getPlayhead()?.takeIf { it > firstPlayhead + 0.1 }?.let {
                        fireJoin()
                    }
                }
                // Triggered when player load resource and starts to play
                IPlayerEventsListener.PLAYER_EVENT_TYPE_PLAY_REQUESTED -> {
                    // A null or zero playhead sets firstPlayhead to 0, so a start from the
                    // beginning joins just past 0.1 s.
                    firstPlayhead = getPlayhead()?.takeIf { it > 0 } ?: 0.0
                    fireStart()
                }

                // Triggered when all Media has ended play back.
                IPlayerEventsListener.PLAYER_EVENT_TYPE_STOP_PLAYING -> fireStop()

                // Triggered when player app goes to background.
                IPlayerEventsListener.PLAYER_EVENT_APP_SENT_TO_BACKGROUND -> sentToBackground = true

                // Triggered when the player apps come back to foreground.
                IPlayerEventsListener.PLAYER_EVENT_APP_SENT_TO_FOREGROUND -> {
                    if (sentToBackground) {
                        // A null playhead leaves firstPlayhead at its previous value.
                        getPlayhead()?.let {
                            firstPlayhead = it
                        }
                        // Starts again from the current position, so the next position update past
                        // it by 0.1 s joins.
                        fireStart()
                        sentToBackground = false
                    }
                }
                else -> {
                }
            }
            // Every code, handled or not, returns true.
            return true
        }

        override fun onPlayerExtendedEvent(
            code: Int,
            extendedInfoField1: Int,
            extendedInfoField2: Int
        ): Boolean {
            TODO("not implemented")
        }
    }

    init {
        registerListeners()
    }

    override fun registerListeners() {
        // The base registration runs first here, and unregisterListeners undoes the two steps in
        // the reverse order.
        super.registerListeners()
        player?.addEventsListener(eventListener)
    }

    override fun unregisterListeners() {
        player?.removeEventsListener(eventListener)
        super.unregisterListeners()
    }

    override fun getPlayhead(): Double? {
        // Converts milliseconds to seconds, for example 2500 ms becomes 2.5; if the player or its
        // position is null, the base class playhead is used.
        return player?.getCurrentStreamPositionMS()?.div(1000.0) ?: super.getPlayhead()
    }

    override fun getPlayerHeight(): Int? = player?.height

    override fun getPlayerWidth(): Int? = player?.width

    override fun getPlayerName(): String? = "Akamai"


    override fun getBitrate(): Long? = player?.getCurrentBitrate()

    override fun getTitle(): String? = player?.getMediaResource()?.getTitle()

    override fun getDroppedFrames(): Int? = player?.getDropFramesCount()

    override fun getLatency(): Double? = player?.getLatency()?.toDouble()

    override fun getPlayerVersion(): String? = player?.getVersionDescription()

    override fun getResource(): String? = player?.getMediaResource()?.getResourceUrl()

    override fun getDuration(): Double? = player?.getMediaResource()?.getDuration()?.toDouble()

    override fun getVersion(): String {
        return "6.7.1" + "-" + playerName
    }
}
