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
   * Moving time of the track.
   */
  var movingTime = 0.0

  /**
   * Maximum speed of the track.
   */
  var maxSpeed = 0.0

  /**
   * Total ascent of the track.
   */
  var ascent = 0.0

  /**
   * Total descent of the track.
   */
  var descent = 0.0

  /**
   * Minimum elevation of the track.
   */
  var minElevation = 0.0

  /**
   * Average speed of the track.
   */
  var averageSpeed = 0.0

  /**
   * Average cadence of the track.
   */
  var averageCadence = 0.0

  /**
   * Average heart rate of the track.
   */
  var averageHeartRate = 0.0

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
    var p50: Double? = 0.0
    var p25: Double? = 0.0
    var p75: Double? = 0.0
    var p90: Double? = 0.0
    var p10: Double? = 0.0
  }

  /**
   * Speed percentiles.
   */
  var speedPercentiles = Percentile()

  /**
   * Cadence percentiles.
   */
  var cadencePercentiles = Percentile()

  /**
   * Heart rate percentiles.
   */
  var heartRatePercentiles = Percentile()

  /**
   * Elevation percentiles.
   */
  var elevationPercentiles = Percentile()

  /**
   * Grade percentiles.
   */
  var gradePercentiles = Percentile()

  /**
   * Every scalar field is added pairwise, including maxSpeed, minElevation and the averages. For
   * example, distance 1.5 plus 2.0 gives 3.5. The percentile fields are not combined, so the
   * result keeps fresh Percentile() values.
   */
  operator fun plus(stats: TrackStats): TrackStats {
    val newStats = TrackStats()
    newStats.distance = distance + stats.distance
    newStats.movingTime = movingTime + stats.movingTime
    newStats.maxSpeed = maxSpeed + stats.maxSpeed
    newStats.ascent = ascent + stats.ascent
    newStats.descent = descent + stats.descent
    newStats.minElevation = minElevation + stats.minElevation
    newStats.averageSpeed = averageSpeed + stats.averageSpeed
    newStats.averageCadence = averageCadence + stats.averageCadence
    newStats.averageHeartRate = averageHeartRate + stats.averageHeartRate
    // A single null counts as 0.0, so null plus 120.0 gives 120.0. When both are null, the result
    // keeps the default 0.0 rather than null.
    if (calories != null || stats.calories != null) {
      newStats.calories = (calories ?: 0.0) + (stats.calories ?: 0.0)
    }
    return newStats
  }

  companion object
}
