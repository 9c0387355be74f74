/*
 * Maps each kind of spoken cue to the ToneGenerator tone sounded before it; left and right turns
 * get different beeps.
 */
package com.pelnerix.footpath.audio

import android.media.ToneGenerator

/**
 * The sound played before a spoken cue.
 */
enum class CueType(val tone: Int) {
    Default(ToneGenerator.TONE_PROP_PROMPT),
    NavigationLeft(ToneGenerator.TONE_PROP_BEEP),
    NavigationRight(ToneGenerator.TONE_PROP_BEEP2),
    Error(ToneGenerator.TONE_PROP_NACK),
    Success(ToneGenerator.TONE_PROP_ACK)
}
