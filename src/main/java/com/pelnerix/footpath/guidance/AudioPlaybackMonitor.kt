/*
 * Runs as a TimerTask to decide whether audio from somewhere else is playing, and copies that
 * result into trackManager.isSuspended. When it flips to not playing while no speech is in
 * progress and headphones are connected, the track manager is told that audio stopped. While this
 * app is speaking or its media session is active, lastMillis is refreshed, which hides music
 * activity for 500 ms afterwards.
 */
package com.pelnerix.footpath.guidance

import android.media.AudioManager
import java.util.TimerTask
import timber.log.Timber

/**
 * Watches music playback and notifies the track manager when other audio stops playing.
 */
class AudioPlaybackMonitor(
    private val trackManager: TrackManager,
    private val audioManager: AudioManager,
) : TimerTask() {
    override fun run() {
        val currentTimeMillis = System.currentTimeMillis()
        val recentlyPlayed =
            currentTimeMillis - trackManager.lastMillis < 500
        val speaking = trackManager.speechEngine.isSpeaking
        val conversing =
            speaking || trackManager.mediaSession.isActive
        val otherAudioPlaying = audioManager.isMusicActive && !conversing && !recentlyPlayed
        // Acts only when the result changes, so onAudioStopped runs once per transition and not on
        // every tick.
        if (trackManager.isSuspended != otherAudioPlaying) {
            val headphones = trackManager.isHeadphonesConnected
            Timber.d("Audio playing changed audio:$otherAudioPlaying music:${audioManager.isMusicActive} mine:${trackManager.mediaSession.isActive} speaking:$speaking headphones:$headphones lastPlayed:${currentTimeMillis - trackManager.lastMillis}")
            if (!otherAudioPlaying && !speaking && headphones) {
                trackManager.onAudioStopped()
            }
            trackManager.isSuspended = otherAudioPlaying
        }
        if (conversing) {
            trackManager.lastMillis = currentTimeMillis
        }
    }
}
