package com.npaw.youbora.lib

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.npaw.youbora.lib.ad.AdTracking
import com.npaw.youbora.lib.communication.Communication
import com.npaw.youbora.lib.communication.Request
import com.npaw.youbora.lib.communication.Transform
import com.npaw.youbora.lib.session.SessionTracking
import com.npaw.youbora.lib.utils.Log
import com.npaw.youbora.lib.utils.SharedPrefs
import com.npaw.youbora.lib.video.VideoTracking
import java.util.HashMap

/**
 * Core component that keeps an instance of all tracking components and the communication.
 *
 * @param options The ClientOptions for tracking configuration
 * @param applicationContext The ApplicationContext that can be retrieved with `Context#applicationContext()`
 */
class YouboraClient(options: ClientOptions, applicationContext: Context) {

    internal lateinit var request: Request
    internal var background = false
    private var callbacksRegistered = false

    /**
     * An Option instance to use
     */
    var options: ClientOptions = options

    /**
     * Must be declared before communication, since property initializers run in order and
     * communication receives this lambda at construction.
     */
    internal val onDoneListener: (Transform.FastdataConfig) -> Unit = {
        updateFastdata(it)
        communication.processRequests()
    }

    /**
     * Also declared before video, ad and session, which receive it in their initializers. The
     * tracking components cross-notify each other before sending, even while disabled.
     */
    internal val onEvent: (eventName: String, params: Map<String, String>, trackingType: String) -> Unit = {
        eventName, params, trackingType ->

        Log.notice("Sending $trackingType $eventName")
        when(trackingType) {
            "adTracking" -> {
                video.adEventListener(eventName)
            }
            "sessionTracking" -> {
                video.sessionEventListener(eventName)
                ad.sessionEventListener(eventName, params)
            }
            "videoTracking" -> {
                ad.videoEventListener(eventName, video.flags)
            }
        }

        if (options.isEnabled) {
            // Only the most recent request sent while enabled is kept; reading request before any
            // send throws, since it is lateinit.
            request = Request(null, eventName, params)
            communication.sendRequest(request)
        }
    }

    /**
     * Communication is responsible for managing the communication between the SDK and API.
     */
    internal var communication = Communication(options, onDoneListener)

    /**
     * Video Tracking will keep track and handle all the events should be sent when playing video using
     * a player.
     */
    var video = VideoTracking(onEvent)
        internal set

    /**
     * Ad Tracking will keep track and handle all the events should be sent while playing ads.
     */
    var ad = AdTracking(onEvent)
        internal set

    /**
     * Session Tracking will keep track and handle all the events should be sent at a Session level.
     */
    var session = SessionTracking(onEvent, options, applicationContext)
        internal set

    /**
     * Reference to the activity
     */
    var activity: Activity? = null
        set(value) {
            // The callbacks are registered with the application once, at the first non-null
            // assignment.
            field = value
            if(field != null && !callbacksRegistered)
                registerForActivityCallbacks()
            session.activity = value
        }

    /**
     * Runs after the property initializers above, so session already exists. Storage setup is
     * skipped when isStorageDisabled is true.
     */
    init {
        if(!options.isStorageDisabled) {
            SharedPrefs.init(applicationContext)
        }
        Log.notice("YouboraClient instance created: version 7.0.0-alpha1, accountCode: ${options.accountCode}")
        session.begin()
    }

    /**
     * Enable the tracker. By default, it will start tracking in enabled status.
     */
    fun enable() {
        // The flag lives on the current options object, so a restartSession with new options
        // replaces it with that object's value.
        options.isEnabled = true
    }

    /**
     * Disable the tracker. It won't send any request.
     */
    fun disable() {
        options.isEnabled = false
    }

    /**
     * Create and fire an event using the session tracking.
     *
     * @param name Name of the custom event and the name that will be sent to youbora service.
     * @param dimensions Map containing custom dimensions.
     * @param values Map containing custom values.
     */
    fun fireEvent(name: String, dimensions: Map<String, String> = HashMap(), values: Map<String, Double> = HashMap()) {
        session.event(name, dimensions, values)
    }

    /**
     * Create and fire a navigation event using the session tracking.
     *
     * @param name Name of the navigation event and the name that will be sent to youbora service.
     * @param dimensions Map containing custom dimensions.
     */
    fun fireNav(name: String, dimensions: Map<String, String> = HashMap()) {
        session.navigate(name, dimensions)
    }

    /**
     * Ends the current session and starts a new one with a new fastdata request.
     *
     * @param newOptions New options to use; the current options are kept in case it is null
     */
    fun restartSession(newOptions: ClientOptions? = null) {
        // The session is ended before options are replaced, so the end event is gated by the old
        // isEnabled. Communication and session then take the new options too.
        session.end()
        newOptions?.let {
            options = newOptions
            communication.options = newOptions
            session.options = newOptions
        }
        Log.notice("Ending session, and starting a new one, with a new fastdata request.")
        // A new fastdata request is issued before the new session begins.
        communication.newData()
        session.begin()
    }

    private fun updateFastdata(fastdataConfig: Transform.FastdataConfig) {
        // Values are multiplied into milliseconds, e.g. pingTime 5 becomes 5000; the Long literal
        // keeps the product in Long arithmetic.
        video.pingTime = fastdataConfig.pingTime * 1000L
        session.beatTime = fastdataConfig.beatTime * 1000L
    }

    private fun registerForActivityCallbacks() {
        callbacksRegistered = true
        // Application callbacks fire for every activity in the app, hence the comparison with the
        // tracked activity.
        activity?.application?.registerActivityLifecycleCallbacks(object: Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(p0: Activity, p1: Bundle?) {
            }

            override fun onActivityStarted(p0: Activity) {
                if (activity == p0) {
                    ad.chronos?.takeIf { it.adViewedPeriods.isNotEmpty() }?.adViewability?.start()
                    if (background) {
                        // "foreground" is only sent after a recorded "background", so the first
                        // start sends nothing.
                        fireEvent("foreground")
                        background = false
                    }
                }
            }

            override fun onActivityResumed(p0: Activity) {
            }

            override fun onActivityPaused(p0: Activity) {
            }

            override fun onActivityStopped(p0: Activity) {
                if (activity == p0) {
                    ad.stopAdViewabilityChrono()
                    fireEvent("background")
                    background = true
                }
            }

            override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
            }

            override fun onActivityDestroyed(p0: Activity) {
                // This goes through the setter, which also clears session.activity; no callbacks
                // are registered for null.
                if (activity == p0) {
                    activity = null
                    video.extension = null
                }
            }
        })
    }
}
