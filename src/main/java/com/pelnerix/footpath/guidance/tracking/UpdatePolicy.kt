/*
 * Location update settings; HighAccuracy defaults to updates every 1 s, at most every 500 ms, with
 * priority 100.
 */
package com.pelnerix.footpath.guidance.tracking

sealed class UpdatePolicy {
    abstract val updateIntervalInMillis: Long
    abstract val requestPriority: Int

    data class HighAccuracy(
        override val updateIntervalInMillis: Long = 1_000L,
        val fastestUpdateIntervalInMillis: Long = 500L,
        override val requestPriority: Int = 100
    ) : UpdatePolicy()
}
