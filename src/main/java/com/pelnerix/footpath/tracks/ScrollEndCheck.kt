package com.pelnerix.footpath.tracks

import kotlinx.coroutines.delay

/**
 * If the coroutine is cancelled during the delay, none of the fragment resets run.
 */
internal suspend fun checkForEndOfScroll(fragment: TrackDetailsFragment) {
    // Treat scrolling as finished after a short pause
    delay(50)
    fragment.scrolling = false
    fragment.hideGraphOverlay()
    fragment.clearUpdateJob()
}
