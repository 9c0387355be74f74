/*
 * Adapts a Kotlin function to Android's OnNmeaMessageListener, passing each sentence and timestamp
 * through unchanged.
 */
package com.pelnerix.footpath.guidance.tracking

import android.location.OnNmeaMessageListener

class NmeaForwarder(private val listener: (String, Long) -> Unit) : OnNmeaMessageListener {
    override fun onNmeaMessage(message: String, timestamp: Long) = listener(message, timestamp)
}
