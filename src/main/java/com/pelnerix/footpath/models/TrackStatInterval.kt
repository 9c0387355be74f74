package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class TrackStatInterval(

  /**
   * Timestamp of the stat interval
   */
  val timestamp: Date,

  /**
   * Duration of the stat interval
   */
  val duration: Double,

  /**
   * Count recorded during the stat interval
   */
  val count: Int? = null,

  /**
   * Distance traveled during the stat interval
   */
  val distance: Double? = null,
) {
  /**
   * This empty companion lets extension functions be declared as TrackStatInterval.Companion
   * members.
   */
  companion object
}
