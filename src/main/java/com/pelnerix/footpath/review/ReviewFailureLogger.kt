/*
 * Logs a failed review-flow task as an error with its exception through Timber.
 */
package com.pelnerix.footpath.review

import com.google.android.play.core.tasks.OnFailureListener
import timber.log.Timber

internal object ReviewFailureLogger : OnFailureListener {

  override fun onFailure(e: Exception) {
    Timber.e(e, "Unable to request review flow")
  }
}
