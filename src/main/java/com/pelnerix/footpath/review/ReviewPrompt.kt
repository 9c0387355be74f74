/*
 * Decides when to show the in-app review dialog, using counters kept in default shared
 * preferences. Construction requests the review info in the background. onResume and
 * logSignificantEvent raise the use and event counters, and maybePromptForReview launches the flow
 * only once that info has arrived and the thresholds are met. A finished flow stores the prompt
 * time and logs analytics, and the companion holds one shared instance.
 */
package com.pelnerix.footpath.review

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.api.secondsSince
import java.util.Date
import timber.log.Timber

/** Shows review/rating dialog if eligible. */
class ReviewPrompt(private val context: Context) {

  private val reviewManager: ReviewManager = ReviewManagerFactory.create(context)
  private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
  /**
   * Stays null until the request in init succeeds; while it is null, maybePromptForReview does
   * nothing, even when forced.
   */
  private var reviewInfo: ReviewInfo? = null
  /**
   * Held in memory only and set by onPause and recordAppUse; it is null on a fresh instance, so a
   * resume before any pause counts as a use.
   */
  private var lastUseTime: Date? = null

  // Thresholds for review prompt
  private val minDaysBetweenPrompts = 0.02f // .5h by default
  /**
   * Both counters must reach 4 before an unforced prompt, and 0.02 days above is 28.8 minutes.
   */
  private val minSignificantEvents = 4
  private val minUses = 4

  /**
   * Runs after the initializers above, so preferences is ready for the lastPromptDate getter.
   */
  init {
    reviewManager.requestReviewFlow().addOnCompleteListener(object : OnCompleteListener<ReviewInfo> {
      override fun onComplete(it: Task<ReviewInfo>) {
        if (it.isSuccessful)
          reviewInfo = it.result
        else
          Timber.e(it.exception, "Problem requesting review info")
      }
    })
    // With no stored prompt date, or after a crash in the previous run, the counters reset and the
    // prompt date becomes now, which delays the next prompt.
    if (lastPromptDate == null)
      resetCounters()
    if (FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()) resetCounters()
  }

  private val lastPromptDate: Date?
    get() {
      return if (preferences.contains("lastShownRatingPrompt"))
        Date(preferences.getLong("lastShownRatingPrompt", 0))
      else
        null
    }
  private val significantEventCount: Int get() = preferences.getInt("significantEventCount", 0)
  private val numberOfUses: Int get() = preferences.getInt("numberOfUses", 0)

  private fun storeLastPromptDate(date: Date?) {
    if (date == null)
      preferences.edit().remove("lastShownRatingPrompt").apply()
    else
      preferences.edit().putLong("lastShownRatingPrompt", date.time).apply()
  }

  private fun recordAppUse() {
    preferences.edit().putInt("numberOfUses", numberOfUses + 1).apply()
    lastUseTime = Date()
    Timber.d("Tracking app use $numberOfUses")
  }

  fun onPause() {
    Timber.d("Rating on pause")
    lastUseTime = Date()
  }

  /**
   * Example: pausing at 0 and resuming 11 minutes later gives 660000 ms, which is above 600000, so
   * a use is recorded; a 5-minute absence records nothing.
   */
  fun onResume() {
    val lastAppUse = lastUseTime
    // Only count resumes after a certain amount of time away from app
    if (lastAppUse == null) {
      Timber.d("Rating on resume null app use")
      recordAppUse()
    } else {
      Timber.d("Rating on resume ${Date().time - lastAppUse.time} v ${60 * 1000 * 10}")
      if (Date().time - lastAppUse.time > 60 * 1000 * 10) // 10 min
        recordAppUse()
    }
  }

  fun maybePromptForReview(activity: Activity, forced: Boolean) {
    val info = reviewInfo
    if (info != null) {
      Timber.d("try prompting for review uses:$numberOfUses events:$significantEventCount lastShown:${lastPromptDate}")
      // Stays -1.0 when forced or when no earlier prompt exists, and is sent to analytics as is.
      var daysSince = -1.0
      if (!forced) {
        if (significantEventCount < minSignificantEvents) return
        if (numberOfUses < minUses) return
        val lastPrompt = lastPromptDate
        if (lastPrompt != null) {
          // Dividing seconds by 3600 and then by 24 gives days since the last prompt, which is
          // compared with the 0.02-day minimum.
          daysSince = (Date().secondsSince(lastPrompt) / 3600 / 24).toDouble()
          if (daysSince < minDaysBetweenPrompts) return // don't prompt again too soon
        }
      }
      val flow = reviewManager.launchReviewFlow(activity, info)
      flow.addOnFailureListener(ReviewFailureLogger)
      // Complete listeners run on success and on failure alike, so the prompt date is stored
      // either way.
      flow.addOnCompleteListener(object : OnCompleteListener<Void> {
        override fun onComplete(it: Task<Void>) {
          storeLastPromptDate(Date())
          Analytics.logEvent(
            AnalyticsEvent.RateApp, mapOf(
              "event_count" to significantEventCount,
              "use_count" to numberOfUses,
              "days_since_last_prompt" to daysSince,
              "forced" to forced
            )
          )
          Timber.d("Review flow complete")
        }
      })
    }
  }

  fun resetCounters() {
    preferences.edit().putInt("significantEventCount", 0).apply()
    preferences.edit().putInt("numberOfUses", 0).apply()
    storeLastPromptDate(Date())
  }

  fun logSignificantEvent() {
    preferences.edit().putInt("significantEventCount", significantEventCount + 1).apply()
    Timber.d("logged significant event $significantEventCount")
  }

  /**
   * Holds a Context-bearing instance across the process; getInstance returns null until
   * setInstance is called.
   */
  companion object {
    @SuppressLint("StaticFieldLeak")
    private var instance: ReviewPrompt? = null

    fun getInstance() = instance

    fun setInstance(ldi: ReviewPrompt?) {
      instance = ldi
    }
  }
}
