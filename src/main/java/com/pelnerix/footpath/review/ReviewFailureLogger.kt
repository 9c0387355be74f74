package com.pelnerix.footpath.review

import com.google.android.play.core.tasks.OnFailureListener

/**
 * Failure listener shared by all launchReviewFlow tasks; it only logs the exception.
 */
internal object ReviewFailureLogger : OnFailureListener {

  override fun onFailure(e: Exception) {
    l.a.a.c(e, "Unable to request review flow")
  }
}
