/*
 * Bound Android service that keeps tracking alive in the foreground: callers bind to reach the
 * instance through LocalBinder, and notification actions arrive as start intents carrying pause or
 * resume extras. start and resume make the service a started foreground service showing
 * TrackManager's notification, then start tracking; pause stops tracking but leaves the
 * notification; stop ends playback, removes the notification and stops the service. Each entry
 * point needs TrackManager initialized and throws IllegalStateException otherwise.
 */
package com.pelnerix.footpath.guidance.tracking

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.guidance.TrackManager
import kotlin.random.Random
import timber.log.Timber

class TrackerService : Service() {
    /**
     * Random per instance, so log lines from different service instances can be told apart.
     */
    private val logTag = Random.nextInt()

    fun pause() {
        Timber.d("pause() $logTag")
        val trackManager = TrackManager.getInstance()
            ?: error("TrackManager must be initialized")
        trackManager.pauseTracking()
        // false keeps the notification visible, so the user can still resume from it.
        stopForeground(false)
    }

    fun resume() {
        Timber.d("resume() $logTag")
        startForegroundTracking()
        val trackManager = TrackManager.getInstance()
            ?: error("TrackManager must be initialized")
        trackManager.start()
    }

    fun start() {
        Timber.d("start() $logTag")
        startForegroundTracking()
        val trackManager = TrackManager.getInstance()
            ?: error("TrackManager must be initialized")
        trackManager.start()
    }

    fun stop() {
        Timber.d("stop() $logTag")
        val trackManager = TrackManager.getInstance()
            ?: error("TrackManager must be initialized")
        trackManager.stopPlayback()

        stopForeground(true)
        stopSelf()
    }

    inner class LocalBinder : Binder() {
        val service
            get() = this@TrackerService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder {
        Timber.d("onBind() $logTag")
        return binder
    }

    override fun onCreate() {
        Timber.d("onCreate() $logTag")
        super.onCreate()
    }

    override fun onDestroy() {
        Timber.d("onDestroy() $logTag")
        super.onDestroy()
    }

    override fun onRebind(intent: Intent?) {
        Timber.d("onRebind() $logTag")
        super.onRebind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("onStartCommand() $logTag")
        // Both extras are checked independently; an intent with neither only logs, and
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (intent?.getBooleanExtra("pause", false) == true) {
            pause()
            Analytics.logButtonPressed(
                "tracker-notification",
                "pause"
            )
        }
        if (intent?.getBooleanExtra("resume", false) == true) {
            resume()
            Analytics.logButtonPressed(
                "tracker-notification",
                "resume"
            )
        }

        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Timber.d("onUnbind() $logTag")
        // Returning true makes the system call onRebind when a client binds again.
        return true
    }

    private fun startForegroundTracking() {
        // Starting itself first makes this a started service that outlives unbinding until stop
        // calls stopSelf; startForeground then attaches the notification under NOTIFICATION_ID.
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
