package com.pelnerix.footpath.guidance.tracking

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.guidance.TrackManager
import kotlin.random.Random

/**
 * Random per instance, so log lines from different service instances can be told apart.
 */
class TrackerService : Service() {
    private val logTag = Random.nextInt()

    /**
     * Throws IllegalStateException if TrackManager has no instance; the same holds for resume,
     * start and stop.
     */
    fun pause() {
        l.a.a.a("pause() $logTag")
        val trackManager = TrackManager.getInstance()
            ?: error("TrackManager must be initialized")
        trackManager.pauseTracking()
        // Passing false keeps the tracking notification on screen while paused.
        stopForeground(false)
    }

    fun resume() {
        l.a.a.a("resume() $logTag")
        startForegroundTracking()
        val trackManager = TrackManager.getInstance()
            ?: error("TrackManager must be initialized")
        trackManager.start()
    }

    fun start() {
        l.a.a.a("start() $logTag")
        startForegroundTracking()
        val trackManager = TrackManager.getInstance()
            ?: error("TrackManager must be initialized")
        trackManager.start()
    }

    fun stop() {
        l.a.a.a("stop() $logTag")
        val trackManager = TrackManager.getInstance()
            ?: error("TrackManager must be initialized")
        trackManager.stopPlayback()

        // Removes the notification before stopSelf ends the started service.
        stopForeground(true)
        stopSelf()
    }

    /**
     * Gives clients in the same process the service instance directly.
     */
    inner class LocalBinder : Binder() {
        val service
            get() = this@TrackerService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder {
        l.a.a.a("onBind() $logTag")
        return binder
    }

    override fun onCreate() {
        l.a.a.a("onCreate() $logTag")
        super.onCreate()
    }

    override fun onDestroy() {
        l.a.a.a("onDestroy() $logTag")
        super.onDestroy()
    }

    override fun onRebind(intent: Intent?) {
        l.a.a.a("onRebind() $logTag")
        super.onRebind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        l.a.a.a("onStartCommand() $logTag")
        // The two extras are checked independently; if both are set, pause runs before resume.
        if (intent?.getBooleanExtra("pause", false) == true) {
            pause()
            Analytics.logEvent(
                "tracker-notification",
                "pause"
            )
        }
        if (intent?.getBooleanExtra("resume", false) == true) {
            resume()
            Analytics.logEvent(
                "tracker-notification",
                "resume"
            )
        }

        // The system does not recreate the service after killing its process.
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        l.a.a.a("onUnbind() $logTag")
        // Returning true makes the system call onRebind when clients bind again.
        return true
    }

    private fun startForegroundTracking() {
        // Starts the service as well as binding it, so it keeps running after clients unbind,
        // until stop calls stopSelf.
        startService(Intent(applicationContext, TrackerService::class.java))

        val trackManager = TrackManager.getInstance()
            ?: error("TrackManager must be initialized")

        startForeground(
            NOTIFICATION_ID,
            trackManager.notification
        )
    }

    companion object {
        const val NOTIFICATION_ID = 1004
    }
}
