package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass

/**
 * Track statistics.
 */
@JsonClass(generateAdapter = true)
class TrackStats {
  /**
   * Total distance of the track.
   */
  var distance = 0.0

  /**
   * Total time of the track.
   */
  var duration = 0.0

  /**
   * Moving time of the track.
   */
  var movingDuration = 0.0

  /**
   * Total ascent of the track.
   */
  var ascent = 0.0

  /**
   * Distance climbed over a grade of more than 1%.
   */
  var ascentDistance = 0.0

  /**
   * Time spent climbing over a grade of more than 1%.
   */
  var ascentDuration = 0.0

  /**
   * Total descent of the track.
   */
  var descent = 0.0

  /**
   * Distance descended over a grade of more than 1%.
   */
  var descentDistance = 0.0

  /**
   * Time spent descending over a grade of more than 1%.
   */
  var descentDuration = 0.0

  /**
   * Total calories of the track.
   */
  var calories: Double? = 0.0

  @JsonClass(generateAdapter = true)
  class Percentile {
    /**
     * These fields are nullable but start at 0.0, so an unset percentile reads as zero rather than
     * null.
     */
    var max: Double? = 0.0
    var min: Double? = 0.0
    var q1: Double? = 0.0
    var q2: Double? = 0.0
    var q3: Double? = 0.0
  }

  /**
   * Speed percentiles.
   */
  var speed = Percentile()

  /**
   * Cadence percentiles.
   */
  var cadence = Percentile()

  /**
   * Heart rate percentiles.
   */
  var heartrate = Percentile()

  /**
   * Elevation percentiles.
   */
  var elevation = Percentile()

  /**
   * Grade percentiles.
   */
  var slope = Percentile()

  /**
   * Every scalar field is added pairwise. For example, distance 1.5 plus 2.0 gives 3.5. The
   * percentile fields are not combined, so the result keeps fresh Percentile() values.
   */
  operator fun plus(stats: TrackStats): TrackStats {
    val newStats = TrackStats()
    newStats.distance = distance + stats.distance
    newStats.duration = duration + stats.duration
    newStats.movingDuration = movingDuration + stats.movingDuration
    newStats.ascent = ascent + stats.ascent
    newStats.ascentDistance = ascentDistance + stats.ascentDistance
    newStats.ascentDuration = ascentDuration + stats.ascentDuration
    newStats.descent = descent + stats.descent
    newStats.descentDistance = descentDistance + stats.descentDistance
    newStats.descentDuration = descentDuration + stats.descentDuration
    // A single null counts as 0.0, so null plus 120.0 gives 120.0. When both are null, the result
    // keeps the default 0.0 rather than null.
    if (calories != null || stats.calories != null) {
      newStats.calories = (calories ?: 0.0) + (stats.calories ?: 0.0)
    }
    return newStats
  }

  companion object
}
