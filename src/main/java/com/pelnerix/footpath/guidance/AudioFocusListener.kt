/*
 * Reacts to audio focus changes from AudioManager. Only a permanent loss does anything beyond
 * logging: it stops the silence player and deactivates the media session.
 */
package com.pelnerix.footpath.guidance

import android.media.AudioManager
import timber.log.Timber

/**
 * A class used for listening for audio focus changes.
 */
internal class AudioFocusListener(private val trackManager: TrackManager) :
    AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> Timber.d("Audio focus gained")
            AudioManager.AUDIOFOCUS_LOSS -> {
                Timber.d("Audio focus lost")
                trackManager.silencePlayer.stop()
                trackManager.mediaSession.isActive = false
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Timber.d("Audio focus lost transient can duck")
            // A transient loss is only logged, so playback and the session are left as they are.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Timber.d("Audio focus lost transient")
            }
        }
    }
}
