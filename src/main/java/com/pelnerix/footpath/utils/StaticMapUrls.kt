/*
 * Builds a Mapbox Static Images URL that draws each line of points as a path overlay. buildUrl
 * takes the points' bounds into world pixel coordinates through the private spherical Mercator
 * helpers and chooses a zoom that fits the path into the left half of the image. It then shifts
 * the viewport so the path sits at the right, and thins the lines when there are more than 200
 * points in total.
 */
package com.pelnerix.footpath.utils

import android.content.Context
import android.net.Uri
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sin

class StaticMapUrls {
  companion object {

    // Spherical mercator projection to and from world pixel coordinates

    private fun latToY(lat: Double): Double {
      // Larger latitudes give smaller y, so north is up; yToLat inverts this.
      val rad = lat * PI / 180.0
      return round(268435456.0 - ln((sin(rad) + 1) / (1 - sin(rad))) * 8.544565944705395E7 / 2.0)
    }

    private fun lngToX(lng: Double): Double {
      return round(lng * 8.544565944705395E7 * PI / 180.0 + 268435456.0)
    }

    private fun xToLng(x: Double): Double {
      return (round(x) - 268435456.0) / 8.544565944705395E7 * 180.0 / PI
    }

    private fun yToLat(y: Double): Double {
      return (PI / 2 - atan(exp((round(y) - 268435456.0) / 8.544565944705395E7)) * 2.0) * 180.0 / PI
    }

    /**
     * Construct a Mapbox static maps URL for a GeoJSON MultiLineString.
     *
     * @param context Application context
     * @param coordinates Lines of coordinates
     * @param width Image width
     * @param height Image height
     * @param suffix Optional suffix, not used in the URL
     */
    fun buildUrl(
      context: Context,
      coordinates: List<List<Point>>,
      width: Int,
      height: Int,
      suffix: String? = null
    ): String {
      val flatList = coordinates.flatten()
      // The bounds start inverted so any point replaces them; with no points they stay inverted.
      var maxLat = -90.0
      var minLat = 90.0
      var maxLng = -180.0
      var minLng = 180.0

      flatList.forEach {
        if (it.latitude() > maxLat) {
          maxLat = it.latitude()
        }
        if (it.latitude() < minLat) {
          minLat = it.latitude()
        }
        if (it.longitude() > maxLng) {
          maxLng = it.longitude()
        }
        if (it.longitude() < minLng) {
          minLng = it.longitude()
        }
      }

      val sw = Point.fromLngLat(minLng, minLat)
      val ne = Point.fromLngLat(maxLng, maxLat)
      val bbox = BoundingBox(sw, ne)

      val paddingDim = 34.0

      // Fit the bounds into the left half of the image, then shift the viewport so the path sits on the right
      val (targetBbox, sourceZoom) = run {
        // Width 600 leaves 300 - 34 = 266 pixels for the path.
        val availableWidth = width / 2 - paddingDim
        val centerX = lngToX(bbox.center.longitude())
        val centerY = latToY(bbox.center.latitude())
        val xDiff = lngToX(bbox.ne.longitude()) - lngToX(bbox.sw.longitude())
        // World pixels per image pixel, the larger of the two fits; vertically 10 pixels stay free
        // at each edge.
        val scale = max(xDiff / availableWidth, (latToY(bbox.sw.latitude()) - latToY(bbox.ne.latitude())) / (height - 10 - 10))
        // Scale 1 gives zoom 20; each doubling of scale drops one level.
        val zoom = 20 - log2(scale)
        val mapWidth = width * scale
        val mapHeight = height * scale
        val viewMinY = centerY - mapHeight / 2
        // Puts the viewport's right edge 34 image pixels past the path's east edge: viewMinX +
        // mapWidth = centerX + xDiff/2 + scale * paddingDim.
        val viewMinX = xDiff / 2 + centerX + scale * paddingDim - mapWidth
        val viewMinLng = xToLng(viewMinX)
        val viewMaxLng = xToLng(viewMinX + mapWidth)
        val viewMinLat = yToLat(mapHeight + viewMinY)
        val viewMaxLat = yToLat(viewMinY)
        Pair(
          BoundingBox(
            Point.fromLngLat(viewMinLng, viewMinLat),
            Point.fromLngLat(viewMaxLng, viewMaxLat)
          ),
          zoom
        )
      }

      val targetLat = targetBbox.center.latitude()
      val targetCenter = targetBbox.center.longitude()

      val tilePaths = mutableListOf<String>()
      val totalPtCount = coordinates.flatten().size

      coordinates.forEach { rawList ->
        val encodedPolyline = if (totalPtCount > 200) {
          // Each line gets its proportional share of 200 points, at least 2: a 300-point line
          // among 1000 in total may keep 60.
          val maxPoints = max(rawList.size * 200 / totalPtCount, 2)

          var x = 0.00001
          var simpList = rawList
          // Each pass simplifies the raw line again with ten times the tolerance until it fits the
          // cap.
          while (simpList.size > maxPoints) {
            simpList = PolylineUtils.simplify(rawList, x)
            x *= 10
          }
          PolylineUtils.encode(simpList, 5)
        } else {
          PolylineUtils.encode(rawList, 5)
        }

        tilePaths.add("""path-2+007aff(${Uri.encode(encodedPolyline)})""")
      }

      // The center is the shifted viewport's, not the path's.
      return "https://api.mapbox.com/styles/v1/example-user/ciy6kgr8d003c2st24kpg9hx5/static/${tilePaths.joinToString(",")}/${targetCenter},${targetLat},${sourceZoom}/${width}x${height}@2x?attribution=false&logo=false&access_token=YOUR_MAPBOX_ACCESS_TOKEN"
    }
  }
}
