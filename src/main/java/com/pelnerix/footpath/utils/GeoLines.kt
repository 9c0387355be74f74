package com.pelnerix.footpath.utils

import android.graphics.PointF
import android.location.Location
import com.pelnerix.footpath.api.toPoint
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.turf.TurfConversion
import com.mapbox.turf.TurfJoins
import com.mapbox.turf.TurfMeasurement
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.index.strtree.STRtree
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Stateless geometry helpers. Distances, bearings and destinations are spherical via Turf, while
 * segment crossing in intersect is planar on raw longitude and latitude.
 */
class GeoLines {
  companion object {
    /**
     * Snap a floating point to a line on a map
     * @param point to snap to line
     * @param line to snap the point to
     * @param tolerance max distance beyond which to not snap
     * @param startDistance effective start point on the line for which to constrain the snap
     *
     * @return an IndexedPoint containing lat/lng coordinates of the new point, or null if none was found
     */
    fun snapToLine(
        point: Point,
        line: List<Point>,
        tolerance: Double,
        startDistance: Double = 0.0
    ): IndexedPoint? {
      // Needs at least one segment, so a single point or an empty line yields null.
      if (line.size < 2) {
        return null
      }

      // This will contain the closest point and the index of its segment
      var result: Pair<Point, Int>? = null

      // Be careful - this min value is of the FULL LINE from the START
      var minDistanceAlongLine = Double.POSITIVE_INFINITY
      // Distance from the line start to the current segment's first vertex. Every path through an
      // iteration that moves on must add segLength.
      var metersAlongLine = 0.0
      var minDistance = Double.POSITIVE_INFINITY

      // Be careful - this ratio is only for the FOUND seg
      var segRatio = -1.0

      // The search label lets the two early stops below end the whole scan, while return@inner
      // only moves on to the next segment.
      run search@{
        line.windowed(2).forEachIndexed inner@ { index, coords ->
          val (coord1, coord2) = coords
          val segLength = distanceMeters(coord1, coord2)

          // Skip segments until `startDistance` along the line is reached
          if (metersAlongLine + segLength < startDistance) {
            // The test is on the segment's end, so a segment containing startDistance is kept.
            // With 100 m segments and startDistance 150, the segment starting at 0 is skipped and
            // the scan begins at 100.
            metersAlongLine += segLength
            return@inner
          }

          // First check the endpoints of the segment to find the closest
          val point1Distance = distanceMeters(point, coord1)
          val point2Distance = distanceMeters(point, coord2)

          // First check if endpoint 1 is the closest and within `tolerance`
          if (point1Distance < minDistance && point1Distance <= tolerance) {
            // Strict less-than keeps the earlier candidate on ties, so endpoint 2 or a later
            // segment only wins when strictly closer.
            minDistance = point1Distance
            minDistanceAlongLine = metersAlongLine
            result = Pair(coord1, index)
            segRatio = 0.0
          }

          // No? check if endpoint 2 is the closest and within `tolerance`
          if (point2Distance < minDistance && point2Distance <= tolerance) {
            minDistance = point2Distance
            minDistanceAlongLine = metersAlongLine + segLength
            result = Pair(coord2, index)
            segRatio = 1.0
          }

          // No? ok well now check if we can create a point on the line segment
          // perpendicular to the point and find the new point
          val intersection = perpendicularIntersection(point, Pair(coord1, coord2))
          // A null intersection means the perpendicular foot is not strictly inside this segment,
          // and the two stop checks below are skipped for this segment.
          intersection ?: run {
            // no perpendicular intersection on this segment, go on with the next one
            metersAlongLine += segLength
            return@inner
          }
          val distanceToIntersection = distanceMeters(point, intersection)

          // Check if this point along this segment is the closest point so far and within `tolerance`
          if (distanceToIntersection < minDistance && distanceToIntersection <= tolerance) {
            minDistance = distanceToIntersection
            val metersToIntersection = distanceMeters(coord1, intersection)
            minDistanceAlongLine = metersAlongLine + metersToIntersection
            // A zero-length segment never gets here, since intersect returns null for it. An
            // intersection 25 m into a 100 m segment gives 0.25.
            segRatio = metersToIntersection / segLength
            result = Pair(intersection, index)
          }


          // Stop once a result was found and this segment lies entirely outside of `tolerance`
          if (result != null
              && point1Distance > tolerance && point2Distance > tolerance && distanceToIntersection > tolerance) {
            // Once a match exists, the first segment lying wholly beyond tolerance ends the scan,
            // so a later stretch that comes back near the point is not considered.
            Timber.d("Broke outside of tolerance (intersect)")
            return@search
          }

          // Stop once all distances of this segment exceed the closest distance found so far
          if (point1Distance > minDistance && point2Distance > minDistance && distanceToIntersection > minDistance) {
            // minDistance stays infinite until a match is found, so this stop can only fire after
            // one.
            Timber.d("Broke increasing point distance (intersect)")
            return@search
          }

          metersAlongLine += segLength
        }
      }

      // Null when no endpoint or perpendicular foot came within tolerance on the segments scanned.
      return result?.let { IndexedPoint(it.first, it.second, minDistance, minDistanceAlongLine, segRatio) }
    }

    /**
     * Returns the coordinate of intersection of two segments
     * @param seg1 the first segment containing two points
     * @param seg2 the second segment containing two points
     *
     * @return The [Point] of the intersection of the two segments or null if they do not
     * intersect
     */
    private fun intersect(seg1: Pair<Point, Point>, seg2: Pair<Point, Point>): Point? {
      // Longitude is x and latitude is y, so the formula works on flat degrees, not along great
      // circles.
      val x1 = seg1.first.longitude()
      val y1 = seg1.first.latitude()
      val x2 = seg1.second.longitude()
      val y2 = seg1.second.latitude()
      val x3 = seg2.first.longitude()
      val y3 = seg2.first.latitude()
      val x4 = seg2.second.longitude()
      val y4 = seg2.second.latitude()

      // Compute the denominator
      val denominator: Double = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1)

      // If the denominator is zero, the lines are parallel
      if (denominator == 0.0) {
        // Zero also covers collinear segments and any zero-length segment, where both direction
        // terms vanish.
        return null
      }

      // Compute the numerators for the line segment intersection formula
      val uA = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denominator
      val uB = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / denominator

      // Compute the intersection coordinates
      val x = x1 + uA * (x2 - x1)
      val y = y1 + uA * (y2 - y1)

      // Strict bounds mean segments that only touch at an endpoint count as not intersecting.
      return if (uA > 0 && uA < 1 && uB > 0 && uB < 1) Point.fromLngLat(x, y) else null // No intersection within both segments
    }

    /**
     * Finds the intersection between a perpendicular line from `point` to `segment`
     * @param point point to create the perpendicular line from
     * @param segment the line for which to create the intersection
     *
     * @return a new point [Point] intersecting `segment`
     */
    private fun perpendicularIntersection(point: Point, segment: Pair<Point, Point>): Point? {
      // The foot of a perpendicular is never farther than either endpoint, so a cross line this
      // long on each side always reaches the segment when the foot lies on it.
      val parallelLineRadius = max(distanceMeters(point, segment.first), distanceMeters(point, segment.second))
      val bearing = bearing(segment.first, segment.second)
      // This makes a line through point at right angles to the segment bearing, and intersect then
      // decides whether its crossing falls strictly inside the segment.
      val p1 = destination(point, bearing + 90.0, parallelLineRadius)
      val p2 = destination(point, bearing - 90.0, parallelLineRadius)
      return intersect(Pair(p1, p2), segment)
    }

    /**
     * Get point a `distance` along the `line`
     * @param line
     * @param distance from the start of the line to use
     *
     * @return the `Point` along the line, or null for an empty line or a negative distance
     */
    fun pointAlongLine(line: List<Point>, distance: Double): IndexedPoint? {
      // Empty lines and negative distances give null, and these are the only null cases that
      // sliceLine relies on.
      if (line.isEmpty()) return null
      if (distance < 0) return null
      var metersAlongLine = 0.0
      line.forEachIndexed {index, point ->
        if (distance >= metersAlongLine && index == line.size - 1) {
          return IndexedPoint(
            point,
            index,
            distanceFrom = 0.0,
            distanceAlong = metersAlongLine,
            segmentProgress = 1.0
          )
        }
        // An exact vertex hit returns the vertex itself. At index 0 this handles distance 0, so
        // the interpolation below never runs at index 0 and line[index - 1] stays in range.
        if (metersAlongLine == distance) return IndexedPoint(
          point,
          index,
          distanceFrom = 0.0,
          distanceAlong = metersAlongLine,
          segmentProgress = 0.0
        )
        if (metersAlongLine >= distance) {
          // metersAlongLine is this vertex's distance and has just passed the target, so
          // metersToInterp is negative. With the vertex at 120 m and a target of 100 m it is -20,
          // stepping 20 m back along the incoming segment's bearing. The index is that of the
          // vertex after the new point.
          val metersToInterp = distance - metersAlongLine
          val bearing = bearing(line[index - 1], point)
          val newNode = destination(point, bearing, metersToInterp)
          return IndexedPoint(
            newNode,
            index,
            distanceFrom = 0.0,
            distanceAlong = metersAlongLine + metersToInterp,
            segmentProgress = 0.0
          )
        }
        if (index < line.size-1) {
          // Advancing only after the checks keeps metersAlongLine equal to the current vertex's
          // distance at the top of each iteration.
          metersAlongLine += distanceMeters(point, line[index + 1])
        }
      }
      return IndexedPoint(
        line.last(),
        line.size - 1,
        distanceFrom = 0.0,
        distanceAlong = metersAlongLine,
        segmentProgress = 1.0
      )
    }

    /**
     * Return the angle to travel forward to go from point `start` to `end` along the earths surface
     * @param start coordinate of the start of the line
     * @param end coordinate of the end of the line
     *
     * @return the angle in degrees
     */
    fun bearing(start: Point, end: Point): Double {
      val lon1 = TurfConversion.degreesToRadians(start.longitude())
      val lon2 = TurfConversion.degreesToRadians(end.longitude())
      val lat1 = TurfConversion.degreesToRadians(start.latitude())
      val lat2 = TurfConversion.degreesToRadians(end.latitude())
      // This is the initial great-circle bearing. atan2 gives -180 to 180 with 0 north and 90
      // east, so due east along the equator gives 90, and negative values are not shifted into
      // 0-360.
      val a = atan2(
        sin(lon2 - lon1) * cos(lat2),
        cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(lon2 - lon1)
      )
      return TurfConversion.radiansToDegrees(a)
    }

    /**
     * A [BoundingBox] for `coordinates` describing max north/east, south/west coords
     *
     * @param coordinates to box around
     */
    fun boundsOf(coordinates: List<Point>): BoundingBox {
      // Limits start inverted so the first point sets every bound. An empty list returns an
      // inverted box with SW at (180, 90) and NE at (-180, -90).
      var maxLat = -90.0
      var minLat = 90.0
      var minLng = 180.0
      var maxLng = -180.0

      coordinates.forEach {
        if (it.latitude() > maxLat) maxLat = it.latitude()
        if (it.latitude() < minLat) minLat = it.latitude()
        if (it.longitude() > maxLng) maxLng = it.longitude()
        if (it.longitude() < minLng) minLng = it.longitude()
      }

      val boxSw = Point.fromLngLat(minLng, minLat)
      val boxNe = Point.fromLngLat(maxLng, maxLat)
      return BoundingBox(boxSw, boxNe)
    }

    /**
     * Get the distance in meters between two points
     * @param p1 first point
     * @param p2 second point
     */
    fun distanceMeters(p1: Point, p2: Point) = TurfMeasurement.distance(p1, p2, "meters")

    /**
     * Length of line in meters
     * @param line to get length for
     */
    fun lineLength(line: List<Point>): Double {
      if (line.size < 2) return 0.0
      val myLine = LineString.fromLngLats(line)
      var dist = 0.0

      myLine.coordinates().windowed(2, partialWindows = false).forEach { points ->
        dist += TurfMeasurement.distance(points[0], points[1], "meters")
      }

      return dist
    }

    /**
     * Destination along the globe traversing at `bearing` for `distance`in meters
     * @param start of trip
     * @param bearing degrees (0-360)
     * @param distance meters of the trip
     */
    fun destination(start: Point, bearing: Double, distance: Double): Point =
      TurfMeasurement.destination(start, distance, bearing, "meters")

    /**
     * Cuts the part of `line` between two distances along it
     * @param line points that form a line
     * @param startDistanceMeters distance to start the slice at
     * @param endDistanceMeters distance to end the slice at
     *
     * @return the points of the slice, starting and ending at the cut points
     */
    fun sliceLine(
      line: List<Point>,
      startDistanceMeters: Double,
      endDistanceMeters: Double,
    ): List<Point> {
      if (line.isEmpty()) return emptyList()

      // The line is non-empty here, so null only comes from a negative distance. Both distances
      // must be non-negative or this throws.
      val startPoint = pointAlongLine(line, startDistanceMeters)!!
      val endPoint = pointAlongLine(line, endDistanceMeters)!!
      // Interpolated cut points carry the index of the following vertex, so subList takes the
      // vertices between the cuts. Vertices A, B, C, D at 0, 100, 200, 300 m sliced 50..250 give
      // P50, B, C, P250. An end index below the start index makes subList throw.
      return listOf(startPoint.point) + line.subList(startPoint.index, endPoint.index) + listOf(endPoint.point)
    }

    /**
     * Replaces the elevation values for `coordinates` with data from `elevations`
     * @param coordinates lng/lat
     * @param elevations
     *
     * @return new `coordinates` with elevation data
     */
    fun withElevation(coordinates: List<Point>, elevations: List<PointF>): List<Point> {
      // Fewer than two points returns an empty list, not the input.
      if (coordinates.size < 2) return emptyList()
      val mutablePoints = mutableListOf<Pair<Double, Point>>()
      val lineDistance = lineLength(coordinates)
      var distanceAlongLine = 0.0

      // Starting from the first point makes its distance 0.
      var prevPoint = coordinates.first()
      coordinates.forEach { point ->
        distanceAlongLine += distanceMeters(prevPoint, point)

        // The point's fraction of the line's length, taken of the elevations' last distance as
        // the samples below are placed. -1.0 marks a point for which no elevation was returned.
        val elevation = elevations.interpolatedValueAt((distanceAlongLine / lineDistance).toFloat() * (elevations.lastOrNull()?.x ?: 0f))?.toDouble() ?: -1.0

        mutablePoints.add(Pair(distanceAlongLine, Point.fromLngLat(point.longitude(), point.latitude(), elevation)))
        prevPoint = point
      }

      elevations.forEach { elev ->
        val distanceAlong = lineDistance * (elev.x / elevations.last().x)
        pointAlongLine(coordinates, distanceAlong)?.point?.let {
          // Skip elevation samples that lie within a meter of an existing point
          if (mutablePoints.isNotEmpty() && mutablePoints.count { abs(it.first - distanceAlong) < 1 } > 0) return@forEach

          mutablePoints.add(Pair(distanceAlong, Point.fromLngLat(it.longitude(), it.latitude(), elev.y.toDouble())))
        }
      }

      // Vertices and samples were appended in two passes, so sorting by distance interleaves them.
      // sortBy is stable, so on equal distances the vertex entered first stays first.
      if (mutablePoints.size > 1) mutablePoints.sortBy { it.first }

      return mutablePoints.map { it.second }
    }

    /**
     * Snap `point` to the closest point of `line` whose distance along the line lies between
     * `minDistanceAlong` and `maxDistanceAlong`
     */
    fun snapToLineRange(
        point: Point,
        line: List<Point>,
        minDistanceAlong: Double? = null,
        maxDistanceAlong: Double? = null,
    ): IndexedPoint? {
      if (line.size < 2) return null

      // Throw the bounds in a range object
      val distanceRange = (minDistanceAlong ?: Double.NEGATIVE_INFINITY)..(maxDistanceAlong ?: Double.POSITIVE_INFINITY) // meters

      // This will contain the closest point and the index of its segment
      var result: Pair<Point, Int>? = null

      // Be careful - this min value is of the FULL LINE from the START
      var minDistanceAlongLine = Double.POSITIVE_INFINITY
      var metersAlongLine = 0.0
      var minDistance = Double.POSITIVE_INFINITY

      // Be careful - this ratio is only for the FOUND seg
      var segRatio = -1.0

      run search@{
        line.windowed(2, partialWindows = false).forEachIndexed inner@{ index, coords ->
          val (coord1, coord2) = coords
          val segLength = distanceMeters(coord1, coord2)
          // futureMeters is the distance at coord2. The scan ends at the first segment that starts
          // past the range end, so every segment examined starts at or before it.
          val futureMeters = metersAlongLine + segLength

          // As soon as we've exceeded the end of the range, stop and provide the result.
          if (metersAlongLine > distanceRange.endInclusive) return@search

          // Skip segments before the start of the range (the last segment is always checked)
          if (futureMeters < distanceRange.start && index < line.size-2) {
            // The last window has index size - 2 and is never skipped, so a range starting past
            // the line end still examines the final segment.
            metersAlongLine += segLength
            return@inner
          }

          // First check the endpoints of the segment to find the closest
          val point1Distance = distanceMeters(point, coord1)
          val point2Distance = distanceMeters(point, coord2)

          // First check if endpoint 1 is in the range and the closest
          if (metersAlongLine >= distanceRange.start && point1Distance < minDistance) {
            // Only the start bound is tested, because segments starting past the end bound have
            // already ended the scan.
            minDistance = point1Distance
            minDistanceAlongLine = metersAlongLine
            result = Pair(coord1, index)
            segRatio = 0.0
          }

          // No? check if endpoint 2 is in the range and the closest
          if (distanceRange.contains(futureMeters) && point2Distance < minDistance) {
            // Unlike snapToLine there is no tolerance, so the closest in-range candidate wins
            // however far it is from point.
            minDistance = point2Distance
            minDistanceAlongLine = futureMeters
            result = Pair(coord2, index)
            segRatio = 1.0
          }

          // No? ok well now check if we can create a point on the line segment
          // perpendicular to the point and find the new point
          val intersection = perpendicularIntersection(point, Pair(coord1, coord2))
          intersection?.let {
            // Figure out how far we are along the line with this new point
            val distanceToIntersection = distanceMeters(point, intersection)

            // and where that point lies between segment points
            val metersToIntersection = distanceMeters(coord1, intersection)
            // The foot's own distance from the line start must lie in the range, not just its
            // segment.
            val maybeNewMeters = metersAlongLine + metersToIntersection

            // If this point actually falls in the range, check that this is the shortest distance
            if (distanceRange.contains(maybeNewMeters) && distanceToIntersection < minDistance) {
              minDistance = distanceToIntersection
              minDistanceAlongLine = maybeNewMeters
              segRatio = metersToIntersection / segLength
              result = Pair(intersection, index)
            }
          }

          metersAlongLine += segLength
        }
      }

      // Null only when no candidate fell within the range.
      return result?.let { IndexedPoint(it.first, it.second, minDistance, minDistanceAlongLine, segRatio) }
    }


    /**
     * Snap across a radius from a point
     * @param point to snap around
     * @param line to snap across
     * @param radius around the point to snap to the line
     *
     * @return `IndexedPoint`s with index, distance along the line and ratio along polygon section
     */
    fun snapWithinRadius(
        point: Point,
        line: List<Point>,
        radius: Double
    ): List<IndexedPoint> {
      // 16 points around the circle
      val polygonArray = mutableListOf<Point>()
      // Sixteen bearings 22.5 degrees apart approximate a circle of the given radius around point.
      val steps = 16

      for (i in 0 until steps) {
        val a = 360.0 / steps * i
        polygonArray.add(destination(point, a, radius))
      }
      if (polygonArray.isNotEmpty()) {
        // GeoJSON rings must be closed, so the first vertex is repeated, giving 17 ring points.
        polygonArray.add(polygonArray[0])
      }
      val polygonRings = mutableListOf<List<Point>>(polygonArray)

      val polygon = Polygon.fromLngLats(polygonRings).outer()!!
      val polygonCoords = polygon.coordinates()

      if (polygonCoords.size < 3) {
        return emptyList()
      }
      if (line.size < 2) {
        return emptyList()
      }

      // First get the intersection points along the line with the polygon
      val polygonPaths = mutableListOf<Pair<Double, Point>>()
      val polygonIndex = STRtree()
      polygonCoords.windowed(2, partialWindows = false).forEachIndexed { index, snapPoints ->
        val lineBox = boundsOf(snapPoints)
        polygonIndex.insert(
            Envelope(lineBox.sw.longitude(), lineBox.sw.latitude(), lineBox.ne.longitude(), lineBox.ne.latitude()),
            index
        )
      }

      var lineTravel = 0.0
      line.windowed(2, partialWindows = false).forEach { inputPoints ->
        val (p1, p2) = inputPoints
        val segLength = distanceMeters(p1, p2)

        // find the segments of the polygon that POTENTIALLY snap to this input segment
        val lineBox2 = boundsOf(inputPoints)
        val possSegs = polygonIndex.query(Envelope(lineBox2.sw.longitude(), lineBox2.sw.latitude(), lineBox2.ne.longitude(), lineBox2.ne.latitude()))

        possSegs.forEach {
          // subList(i, i + 2) gives the two vertices of polygon edge i, matching the windowed
          // index registered with its envelope above.
          val (p3, p4) = polygonCoords.subList(it as Int, it + 2)

          intersect(inputPoints[0] to inputPoints[1], p3 to p4)?.let { intersection ->
            val distanceToInt = distanceMeters(p1, intersection)
            // The distance from the line start to the crossing is the length already travelled
            // plus the way into this segment.
            val totalDistance = lineTravel + distanceToInt
            polygonPaths.add(totalDistance to intersection)
          }
        }

        lineTravel += segLength
      }

      // Add the ends of the line when they lie inside the polygon
      if (polygonPaths.size > 1) polygonPaths.sortBy { it.first }
      // Sorting must come before these inserts. It puts crossings in line order so they alternate
      // entry and exit, and an inserted start at 0.0 or end at the full length then only opens the
      // first range or closes the last.
      if (TurfJoins.inside(line.first(), Polygon.fromLngLats(listOf(polygonCoords)))) polygonPaths.add(0, Pair(0.0, line.first()))
      if (TurfJoins.inside(line.last(), Polygon.fromLngLats(listOf(polygonCoords)))) polygonPaths.add(Pair(lineLength(line), line.last()))

      val ranges = mutableListOf<ClosedFloatingPointRange<Double>>()

      // Pair up consecutive entry/exit distances into the ranges of the line inside the polygon
      for (i in polygonPaths.indices step 2) {
        // Each even index opens a range closed by the next entry, so an odd number of entries
        // makes i + 1 out of bounds. Crossings at 40 m and 90 m give the range 40..90.
        ranges.add(polygonPaths[i].first..polygonPaths[i + 1].first)
      }

      // Now just snap each range to the input lines
      return ranges.mapNotNull { range -> snapToLineRange(point, line, range.start, range.endInclusive) }
    }

    /**
     * Find the intersection on a `line` by a single `segment`
     * @param segment to find in the `line`
     * @param line to find the `segment` in
     *
     * @return index mapped points on the `line` for each intersection of the `segment`
     */
    fun intersectionsWithSegment(segment: Pair<Point, Point>, line: List<Point>): List<IndexedPoint> {
      if (line.size < 2) return emptyList()
      val intersections = mutableListOf<IndexedPoint>()
      var metersAlongLine = 0.0
      line.windowed(2, partialWindows = false).forEachIndexed { index, coords ->
        val (coord1, coord2) = coords
        val segLength = distanceMeters(coord1, coord2)

        val intersection = intersect(segment, Pair(coord1, coord2))
        intersection?.let {
          val metersToIntersection = distanceMeters(coord1, intersection)
          intersections.add(
              IndexedPoint(
                  intersection,
                  index,
                  distanceFrom = 0.0,
                  distanceAlong = metersAlongLine + metersToIntersection,
                  segmentProgress = metersToIntersection / segLength
              )
          )
        }

        metersAlongLine += segLength
      }

      return intersections
    }

    /**
     * Snap a [Location] to `line`
     * @param location to snap to the line
     * @param tolerance into the left/right sides of the line. tolerance is the same on either side
     * @param bearingTolerance for travel perpendicular to the line
     * @param line to snap the location to
     *
     * @return [List] of [IndexedPoint]s that travel on `line`
     */
    fun snapLocationToLine(
      location: Location,
      tolerance: Double,
      bearingTolerance: Double,
      line: List<Point>,
    ): List<IndexedPoint> {
      if (line.size < 2) return emptyList()
      val intersections = mutableListOf<IndexedPoint>()
      var lineTravel = 0.0

      line.windowed(2, partialWindows = false).forEachIndexed { index, coords ->
        val (coord1, coord2) = coords
        val segLength = distanceMeters(coord1, coord2)

        val segBearing = bearing(coord1, coord2)
        // Location bearing runs 0 to 360 while segBearing runs -180 to 180. angleDifference wraps,
        // so the mixed ranges compare correctly.
        val bearingDiff = angleDifference(segBearing, location.bearing.toDouble())

        // bearingTolerance is the full width of the allowed cone. A value of 90 accepts headings
        // within 45 degrees either side of the segment direction, so segments travelled the other
        // way are skipped.
        if (abs(bearingDiff) > (bearingTolerance/2)) {
          lineTravel += segLength
          return@forEachIndexed
        }

        val loc = location.toPoint()
        val d1 = distanceMeters(loc, coord1)
        val d2 = distanceMeters(loc, coord2)
        var maybePoint: IndexedPoint? = null
        // between the 2 points, is the "my point" closest to point 1?
        if (d1 < d2 && d1 < tolerance) {
          maybePoint = IndexedPoint(
            coord1,
            index,
            d1,
            lineTravel,
            0.0
          )
        }
        // The two endpoint checks exclude each other, and equal distances pick endpoint 2.
        if (d1 >= d2 && d2 < tolerance) {
          maybePoint = IndexedPoint(
            coord2,
            index,
            d2,
            lineTravel + segLength,
            1.0
          )
        }

        // A perpendicular foot within tolerance replaces the endpoint candidate, so each segment
        // adds at most one point, in line order.
        perpendicularIntersection(loc, Pair(coord1, coord2))?.let { perpIntersection ->
          val dPerp = distanceMeters(loc, perpIntersection)
          if (dPerp < tolerance) {
            val dPerpTravel = distanceMeters(coord1, perpIntersection)
            maybePoint = IndexedPoint(
              perpIntersection,
              index,
              dPerp,
              lineTravel + dPerpTravel,
              dPerpTravel / segLength
            )
          }
        }

        maybePoint?.let { intersections.add(it) }
        lineTravel += segLength
      }

      return intersections
    }

    /**
     * Signed difference in degrees from `bearingA` to `bearingB`, wrapped across +-180 degrees
     */
    fun angleDifference(bearingA: Double, bearingB: Double): Double {
      // Kotlin % keeps the dividend's sign, hence adding 360 before the second %. From 170 to -170
      // this gives 20, not -340.
      return ((bearingB - bearingA + 180) % 360 + 360) % 360 - 180
    }
  }
}
