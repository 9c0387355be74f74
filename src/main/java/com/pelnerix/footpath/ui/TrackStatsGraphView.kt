/*
 * Renders a track as a layered chart in a custom View, with time in seconds along the x axis.
 * setTrack stores the track, builds splits in a unit picked from user settings and the activity
 * profile, sets which speed or pace layer shows from the purchase tier, and asks for a redraw.
 * onDraw reads the segment summaries and the split list. It walks segments in order while carrying
 * a running time offset, and maps each value range onto a fixed vertical band of the view. The
 * show flags are state shared by the setters, setTrack and onDraw, and nothing is drawn while the
 * track's distance is zero.
 */
package com.pelnerix.footpath.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.dpToPx
import com.pelnerix.footpath.api.interpolateRange
import com.pelnerix.footpath.api.spToPx
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.DistanceUnit as SplitUnit
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.TrackSplit
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.tracks.splits
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.PaceFormatter
import com.pelnerix.footpath.utils.SpeedFormatter
import com.pelnerix.footpath.utils.Verbosity
import kotlin.math.min
import timber.log.Timber

/**
 * Draws a track's stats over one shared horizontal axis in seconds: 0..the summed segment
 * durations maps to 0..width.
 * Each segment's point x values are shifted by the summed duration of the segments before it.
 * Layers are drawn in this order: elevation fill, split grid and labels, cadence, heart-rate bars,
 * speed lines, split pace labels.
 */
class TrackStatsGraphView(context: Context, attrs: AttributeSet) :
  View(context, attrs) {
  /**
   * Gates the cadence layer in onDraw; false by default, so cadence only appears after
   * setShowPaceLine(true).
   */
  private var showPaceLine: Boolean = false
  /**
   * Gates the per-minute heart-rate bars; on by default.
   */
  private var showElevationBars: Boolean = true
  /**
   * Gates the speed lines; setTrack overwrites it from the profile and tier, so a
   * setShowSlopeLines call made before setTrack is lost.
   */
  private var showSlopeLines: Boolean = false
  /**
   * Gates the per-split pace or speed labels; setTrack overwrites it the same way as
   * showSlopeLines.
   */
  private var showSplitLabels: Boolean = true
  /**
   * No code in this class assigns it, so the elevation fill is always drawn here.
   */
  private var showAreaFill: Boolean = true

  /**
   * Replaced by setTrack; onDraw and invalidateIfHasData test its stats.distance before doing
   * anything.
   */
  private var track: Track = Track()

  /**
   * Rebuilt on each setTrack; both the split grid and the split labels read at most its first 1000
   * entries.
   */
  private var splits: List<TrackSplit> = listOf()

  private var fallbackColor: Int = 0xFF333333.toInt()
  private var fillColor: Int = 0xFFEEEEEE.toInt()

  /**
   * Read from resources once at construction; the paints below copy these ints, so reassigning the
   * fields later would not recolor anything.
   */
  private var speedColor: Int =
      context.getColor(R.color.colorTrackStatsSpeed)
  private var cadenceColor: Int =
      context.getColor(R.color.colorTrackStatsCadence)
  private var heartRateColor: Int =
      context.getColor(R.color.colorTrackStatsHeartrate)

  /**
   * Split distance labels: 10sp black at 30% alpha, which is 76 of 255, centred on the x passed to
   * drawText.
   */
  private val labelPaint = Paint().apply {
    isAntiAlias = true
    isDither = true
    style = Paint.Style.FILL
    textSize = spToPx(10f, resources)
    color = Color.BLACK
    alpha = (.3f * 255).toInt()
    textAlign = Paint.Align.CENTER
  }

  /**
   * Vertical lines at split starts and at the track end: 1dp black at 10% alpha, which is 25 of
   * 255.
   */
  private val gridPaint = Paint().apply {
    isAntiAlias = true
    isDither = true
    style = Paint.Style.STROKE
    color = Color.BLACK
    alpha = (.1f * 255).toInt()
    strokeWidth = dpToPx(1f, resources)
  }

  /**
   * Uses speedColor, as do splitLinePaint and slopePaint, so split labels, their bars and the
   * speed lines share one hue.
   */
  private val splitLabelPaint = Paint().apply {
    isAntiAlias = true
    isDither = true
    style = Paint.Style.FILL
    textSize = spToPx(10f, resources)
    color = this@TrackStatsGraphView.speedColor
    textAlign = Paint.Align.CENTER
  }

  private val splitLinePaint = Paint().apply {
    isAntiAlias = true
    isDither = true
    style = Paint.Style.STROKE
    color = this@TrackStatsGraphView.speedColor
    strokeWidth = dpToPx(2f, resources)
  }

  private val slopePaint = Paint().apply {
    isAntiAlias = true
    isDither = true
    style = Paint.Style.STROKE
    color = this@TrackStatsGraphView.speedColor
    strokeWidth = dpToPx(2f, resources)
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  private val fillPaint = Paint().apply {
    isAntiAlias = true
    isDither = true
    style = Paint.Style.FILL
    color = this@TrackStatsGraphView.fillColor
  }

  private val fallbackPaint = Paint().apply {
    isAntiAlias = true
    isDither = true
    style = Paint.Style.STROKE
    color = this@TrackStatsGraphView.fallbackColor
    strokeWidth = dpToPx(2f, resources)
    strokeJoin = Paint.Join.ROUND
    strokeCap = Paint.Cap.ROUND
  }

  /**
   * Heart-rate bars are single vertical strokes, drawn 5dp wide with round ends.
   */
  private val heartRatePaint = Paint().apply {
    isAntiAlias = true
    isDither = true
    style = Paint.Style.STROKE
    color = this@TrackStatsGraphView.heartRateColor
    strokeWidth = dpToPx(5f, resources)
    strokeCap = Paint.Cap.ROUND
  }

  private val cadencePaint = Paint().apply {
    isAntiAlias = true
    isDither = true
    style = Paint.Style.STROKE
    color = this@TrackStatsGraphView.cadenceColor
    strokeWidth = dpToPx(2f, resources)
    strokeJoin = Paint.Join.ROUND
    strokeCap = Paint.Cap.ROUND
  }

  private val paceFormatter = PaceFormatter(context)
  /**
   * A SpeedFormatter; onDraw uses it for split labels when the profile is not pace-based.
   */
  private val durationFormatter = SpeedFormatter(context)

  /**
   * Recomputed on each access, so it follows the current view width.
   */
  private val widthRange: ClosedFloatingPointRange<Float>
    get() {
      return 0f..width * 1f
    }

  /**
   * Sum of segment durations in seconds, recomputed on each access. Example: segments of 600 s and
   * 300 s give 0..900; on a 450 px view, a point 100 s into the second segment is plotted at 700
   * s, which is 350 px.
   */
  private val distanceRange: ClosedFloatingPointRange<Float>
    get() {
      return 0f..track.segmentSummaries.sumOf { it.duration }.toFloat()
    }

  /**
   * Uses the same zero-distance test as onDraw, so an empty track triggers neither a redraw nor a
   * layout pass.
   */
  private fun invalidateIfHasData() {
    if (track.stats.distance != 0.0) {
      invalidate(); requestLayout()
    }
  }

  /**
   * These setters only store the flag; it is read on the next onDraw, which they do not request.
   */
  fun setShowPaceLine(value: Boolean) {
    this.showPaceLine = value
  }

  fun setShowElevationBars(value: Boolean) {
    this.showElevationBars = value
  }

  fun setShowSlopeLines(value: Boolean) {
    this.showSlopeLines = value
  }

  fun setShowSplitLabels(value: Boolean) {
    this.showSplitLabels = value
  }

  fun setTrack(value: Track) {
    // Must be stored first: the unit choice, the splits, the tier lookup and the flags below all
    // read this.track.
    this.track = value

    // A nautical profile switches to NAUTICAL only when the user has set no units; an explicit
    // user choice wins even for nautical profiles.
    val activityUnits =
        DistanceUnit.resolveUnits(context).let {
          if (track.activity.profile.nautical) {
            if (DistanceUnit.isUnitsUnset(context)) {
              DistanceUnit.NAUTICAL
            } else {
              it
            }
          } else {
            it
          }
        }

    // The when covers all three units, each mapped to its split unit.
    splits =
        track.splits(
            when (activityUnits) {
          DistanceUnit.IMPERIAL -> SplitUnit.Mile
          DistanceUnit.METRIC -> SplitUnit.Kilometer
          DistanceUnit.NAUTICAL -> SplitUnit.NauticalMile
        }, 1.0, true)
    Timber.d("Loaded splits ${splits.size}")

    // Throws IllegalStateException when PurchaseManager.instance is null, so setTrack must run
    // only after that instance exists.
    val purchaseManager =
        PurchaseManager.instance
            ?: throw IllegalStateException(
                "PurchaseManager must be initialized"
            )
    // compareTo >= 0 accepts Elite and any tier ordered after it.
    val isElite =
        purchaseManager.eliteTierForTrack(track).compareTo(EliteTier.Elite) >= 0

    // For an elite track exactly one layer is on: speed lines for non-pace profiles, split labels
    // for pace profiles; below Elite both are off.
    showSlopeLines = !track.activity.profile.pace && isElite
    showSplitLabels = track.activity.profile.pace && isElite

    invalidateIfHasData()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    invalidateIfHasData()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    invalidateIfHasData()
  }

  override fun onDraw(canvas: Canvas) {
    // Keeps a zero-distance track blank, matching invalidateIfHasData.
    if (track.stats.distance == 0.0) {
      return
    }

    // Paired with the restore at the end of onDraw.
    canvas.save()

    // Draw elevation area fill
    if (showAreaFill) {
      // Pooled across all segments so every segment shares one vertical scale.
      val allElevations = track.segmentSummaries
          .flatMap { it.elevations }
          .map { it.y }
      val eleRange =
          (allElevations.minOrNull() ?: 0f)..(allElevations.maxOrNull() ?: 0f)
      // The band is flipped by subtracting from height. Example: height 200, no padding: the
      // lowest elevation lands at y=160 and the highest at y=80.
      val eleRangePx =
          paddingBottom + 0f + height * 0.2f..height * 0.6f + paddingBottom

      // Running time offset; it grows by each segment's duration after that segment is drawn, so
      // the next segment starts where the previous one's time ends.
      var offsetDistance = 0f

      for (segment in track.segmentSummaries) {
        // The fill's base spans the first and last elevation points; an empty elevation list falls
        // back to the segment's start offset.
        val startDistance = offsetDistance +
            (segment.elevations.firstOrNull()?.x ?: 0f)
        val endDistance = offsetDistance +
            (segment.elevations.lastOrNull()?.x ?: 0f)

        val offsetXStart =
            interpolateRange(startDistance, distanceRange, widthRange)
        val offsetXEnd =
            interpolateRange(endDistance, distanceRange, widthRange)

        val fillPath = Path()

        segment.elevations.forEachIndexed { index, point ->
          val x = offsetDistance + point.x
          val y = point.y

          val dimensionX =
              interpolateRange(x, distanceRange, widthRange)
          val dimensionY = height.toFloat() - interpolateRange(
              y, eleRange, eleRangePx
          )

          if (index == 0) {
            fillPath.moveTo(dimensionX, dimensionY)
          } else {
            fillPath.lineTo(dimensionX, dimensionY)
          }
        }

        // Close the area down to the bottom edge of the view
        fillPath.lineTo(offsetXEnd, height.toFloat())
        fillPath.lineTo(offsetXStart, height.toFloat())
        fillPath.close()
        canvas.drawPath(fillPath, fillPaint)

        offsetDistance += segment.duration.toFloat()
      }
    }

    // Draw distance splits
    val avgCharWidth = labelPaint.measureText("99999")
    // Sums split.duration, so x is each split's start time and x2, from cumulativeDuration, its
    // end time.
    var cumulativeDistance = 0.0
    // Caps at 1000 splits; min keeps shorter lists whole.
    for (split in splits.subList(0, min(splits.size, 1000))) {
      val distance = cumulativeDistance.toFloat()

      // Label baseline sits 10dp above the bottom edge.
      val y = height * 1f - dpToPx(10f, resources)
      val x =
          interpolateRange(distance, distanceRange, widthRange)
      val x2 =
          interpolateRange(
              split.cumulativeDuration.toFloat(),
              distanceRange,
              widthRange
          )

      canvas.save()
      canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
      canvas.restore()

      // Example: if "99999" measures 30 px, a split 25 px wide gets its grid line but no label.
      if (x2 - x > avgCharWidth) {
        canvas.drawText(split.formatDistance(context), (x + x2) / 2, y, labelPaint)
      }

      cumulativeDistance += split.duration
    }

    // Draw line to mark end of track
    val x =
        interpolateRange(
            distanceRange.endInclusive,
            distanceRange,
            widthRange
        )
    canvas.save()
    canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
    canvas.restore()

    // Draw cadence line, skipping values outside 10..240 per minute
    if (showPaceLine) {
      // Values are per second; times 60 keeps only 10..240 per minute, so 1.5 becomes 90 and is
      // kept, while 0.1 becomes 6 and is dropped. This filtered list only sets the scale.
      val allCadencesYSorted = track.segmentSummaries
          .flatMap { it.cadences }
          .map { it.y }
          .filter { (it * 60).let { bpm -> bpm in 10f..240f } }
      val cadenceRange = (allCadencesYSorted.minOrNull() ?: 0f)..(allCadencesYSorted.maxOrNull()
          ?: 0f)
      // The cadence band spans 5% to 95% of the height plus paddingBottom.
      val cadenceRangePx =
          paddingBottom + 0f + height * 0.05f..height * 0.95f + paddingBottom

      var offsetDistance = 0f

      for (segment in track.segmentSummaries) {
        val path = Path()
        var lastCadence = segment.cadences.firstOrNull()
        var pointCount = 0

        segment.cadences.forEach { point ->
          val x = offsetDistance + point.x
          val y = point.y

          val dimensionX =
              interpolateRange(x, distanceRange, widthRange)
          val dimensionY = height.toFloat() - interpolateRange(
              y, cadenceRange, cadenceRangePx
          )

          // The first point always starts the path, even out of range; later out-of-range points
          // are skipped and do not advance pointCount.
          if (pointCount == 0) {
            path.moveTo(dimensionX, dimensionY)
            pointCount++
          } else if ((point.y * 60).let { bpm -> bpm in 10f..240f }) {
            // lastCadence follows every earlier point, skipped ones included, so after an
            // out-of-range point the next in-range point starts a new subpath with moveTo, leaving
            // a gap.
            if ((lastCadence?.y ?: 0f)
                    .let { bpm -> bpm * 60 in 10f..240f }
            ) {
              path.lineTo(dimensionX, dimensionY)
            } else {
              path.moveTo(dimensionX, dimensionY)
            }
            pointCount++
          }

          lastCadence = point
        }

        canvas.drawPath(path, cadencePaint)
        offsetDistance += segment.duration.toFloat()
      }
    }

    // Draw heart rate bars, one per minute
    if (showElevationBars) {
      val allHeartratesYSorted = track.segmentSummaries
          .flatMap { it.heartrates }
          .map { it.y }
      // The minimum ignores readings of zero or below so they do not stretch the scale; the
      // maximum uses all readings.
      val heartRateRange =
          (allHeartratesYSorted.filter { it > 0 }.minOrNull() ?: 0f)..(allHeartratesYSorted.maxOrNull() ?: 0f)
      val heartRateRangePx =
          paddingBottom + height * 0.2f..height * 0.6f + paddingBottom

      // Keyed by whole minutes of track time; each list gathers that minute's readings across
      // segments.
      val minutes = mutableMapOf<Int, MutableList<Float>>()
      var offsetDistance = 0f

      track.segmentSummaries.forEach { segment ->
        segment.heartrates.forEach { point ->
          val x = offsetDistance + point.x
          val y = point.y
          // Example: x = 125 s gives minute 2, whose bar is drawn at 2 * 60 + 30 = 150 s.
          val minute = kotlin.math.floor(x / 60).toInt()
          val heartRates = minutes[minute] ?: mutableListOf()
          heartRates.add(y)
          minutes[minute] = heartRates
        }
        offsetDistance += segment.duration.toFloat()
      }

      // With no readings, or all readings equal, the range has zero span and no bars are drawn.
      if ((heartRateRange.endInclusive - heartRateRange.start) > 0) {
        minutes.forEach { (index, heartRates) ->
          val x = index * 60f + 30f
          // Each bar runs from the minute's lowest to its highest reading.
          val y1 = heartRates.minOrNull() ?: 0f
          val y2 = heartRates.maxOrNull() ?: 0f

          val dimensionX =
              interpolateRange(x, distanceRange, widthRange)
          val dimensionY1 = height.toFloat() - interpolateRange(
              y1, heartRateRange, heartRateRangePx
          )
          val dimensionY2 = height.toFloat() - interpolateRange(
              y2, heartRateRange, heartRateRangePx
          )

          val line = Path()
          line.moveTo(dimensionX, dimensionY1)
          line.lineTo(dimensionX, dimensionY2)
          canvas.drawPath(line, heartRatePaint)
        }
      }
    }

    // Draw speed lines
    if (showSlopeLines) {
      // isSaved sets the top of the band at 80% or 95% of the height.
      val heightRange =
        if (track.isSaved) {
          paddingBottom + 0f..height * 0.8f
        } else {
          paddingBottom + 0f..height * 0.95f
        }
      val allSpeedsYSorted =
        track.segmentSummaries.flatMap { it.speeds }.map { it.y }
      // Starts at zero rather than the minimum speed, so heights are proportional to speed.
      val speedRange = 0f..(allSpeedsYSorted.maxOrNull() ?: 0f)

      var offsetDistance = 0f
      for (segment in track.segmentSummaries) {
        val path = Path()
        var lastSpeed = segment.speeds.firstOrNull()

        segment.speeds.forEachIndexed { index, point ->
          val x = offsetDistance + point.x
          val y = point.y

          val dimensionX =
              interpolateRange(x, distanceRange, widthRange)
          val dimensionY = height.toFloat() - interpolateRange(
              y, speedRange, heightRange
          )

          if (index == 0) {
            path.moveTo(dimensionX, dimensionY)
          } else {
            // Points join only when this and the previous point are on the same side of 0.22;
            // crossing it starts a new subpath, and rising above it also adds a zero-length lineTo
            // at the new point.
            if (point.y < 0.22) {
              if ((lastSpeed?.y ?: 0f) < 0.22) {
                path.lineTo(dimensionX, dimensionY)
              } else {
                path.moveTo(dimensionX, dimensionY)
              }
            } else {
              if ((lastSpeed?.y ?: 0f) < 0.22) {
                path.moveTo(dimensionX, dimensionY)
                path.lineTo(dimensionX, dimensionY)
              } else {
                path.lineTo(dimensionX, dimensionY)
              }
            }
          }

          lastSpeed = point
        }

        canvas.drawPath(path, slopePaint)

        offsetDistance += segment.duration.toFloat()
      }
    }

    // Draw split labels
    if (showSplitLabels) {
      // Unlike the speed-line band, both ends here include paddingBottom.
      val heightRange =
        if (track.isSaved) {
          paddingBottom + 0f..height * 0.8f + paddingBottom
        } else {
          paddingBottom + 0f..height * 0.95f + paddingBottom
        }
      val allSpeedsYSorted =
        track.segmentSummaries.flatMap { it.speeds }.map { it.y }
      // Same zero-based scale as the speed lines.
      val speedRange = 0f..(allSpeedsYSorted.maxOrNull() ?: 0f)

      var offsetDistance = 0f
      for (split in splits.subList(0, min(splits.size, 1000))) {
        // Double division: 1000 over 250 gives 4.0; a zero duration gives an infinite or NaN value
        // instead of throwing.
        val pace = split.distance / split.duration

        val x1 =
          interpolateRange(
            offsetDistance,
            distanceRange,
            widthRange
          )
        val x2 =
          interpolateRange(
            split.cumulativeDuration.toFloat(),
            distanceRange,
            widthRange
          )

        val lineY =
          height.toFloat() -
              interpolateRange(
                pace.toFloat(), speedRange, heightRange
              )
        // The text sits 6dp above its split's horizontal bar.
        val y = lineY - dpToPx(6f, resources)

        // Pace profiles show pace with Verbosity.NONE; others show speed with Verbosity.SHORT.
        val text =
            if (track.activity.profile.pace) {
          paceFormatter.formatPace(pace, Verbosity.NONE)
        } else {
          durationFormatter.formatSpeed(pace, Verbosity.SHORT)
        }

        canvas.save()
        canvas.drawLine(
          x1,
          lineY,
          x2,
          lineY,
          splitLinePaint
        )
        canvas.restore()
        canvas.drawText(text, (x1 + x2) / 2, y, splitLabelPaint)

        // Advances by split durations, so x1 is each split's start and x2 its end.
        offsetDistance += split.duration.toFloat()
      }
    }

    // Matches the save at the start of onDraw.
    canvas.restore()
  }
}
