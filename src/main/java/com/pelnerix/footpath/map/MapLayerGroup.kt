/*
 * Builds map overlays as bundles of Mapbox style sources and layers, and reads which overlays the
 * user has switched on. Each factory in the companion returns a new MapLayerGroup. Most data
 * overlays get an empty GeoJSON source keyed by the overlay's label, plus the layers that draw
 * that source. The contour, cycle-route and rights-of-way overlays have no sources or layers of
 * their own and only name existing base-style layers to show or hide. Enabled overlays are stored
 * in default shared preferences as label strings; they are read back, rebuilt through
 * createForOverlay and filtered by the elite tier each group requires.
 */
package com.pelnerix.footpath.map

import android.content.Context
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.clampedTo
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.utils.ColorGrade
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.all
import com.mapbox.mapboxsdk.style.expressions.Expression.eq
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.RasterSource
import com.mapbox.mapboxsdk.style.sources.Source
import com.mapbox.mapboxsdk.style.sources.TileSet

/**
 * One overlay's contribution to the map: sources and layers to add, base-style layer ids to
 * toggle, and display metadata. No factory below sets attribution, and the var fields can be
 * changed after construction.
 */
data class MapLayerGroup(
    val identifier: MapOverlay,
    val sources: List<Source>,
    val layers: List<Layer>,

    /**
     * Style layers that are shown when this overlay is enabled.
     */
    var visibleLayers: List<String> = emptyList(),

    /**
     * Style layers that are hidden when this overlay is enabled.
     */
    var hiddenLayers: List<String> = emptyList(),

    val attribution: List<MapAttribution> = emptyList(),

    var previewImage: Int? = null,

    /**
     * The tier of elite that is required to use this layer.
     */
    var eliteTier: EliteTier = EliteTier.None,
) {

    /**
     * Each label is the string saved in the overlay preference set. For overlays built with a
     * GeoJSON or raster source, it is also that source's id. Renaming a label drops previously
     * saved selections, because getEnabledOverlays matches by label, and it changes the source id.
     */
    enum class MapOverlay(val label: String) {
        Routes("FPH_ROUTES"),
        RouteBuffers("FPH_ROUTE_BUFFERS"),
        RouteList("FPH_ROUTE_LIST"),
        RouteGrades("FPH_ROUTE_GRADES"),
        CompletedRoutes("FPH_COMPLETED_ROUTES"),
        Tracks("FPH_TRACKS"),
        MileMarkers("FPH_MILE_MARKERS"),
        TurnaroundMarkers("FPH_TURNAROUND_MARKERS"),
        EndMarkers("FPH_END_MARKERS"),
        Photos("FPH_PHOTOS"),

        UKRightsOfWay("FPH_UK_RIGHTS_OF_WAY"),
        SlopeAngle("FPH_SLOPE_ANGLE"),
        SlopeAspect("FPH_SLOPE_ASPECT"),
        SearchResults("FPH_SEARCH_RESULTS"),

        ModernAtlasPois("MA_POIS"),

        LatLonGrid("FPH_LAT_LON_GRID"),
        CycleRoutes("FPH_CYCLE_ROUTES"),
        Trails("FPH_TRAILS"),

        ContoursFeet("FPH_CONTOURS_FEET"),
        ContoursMeters("FPH_CONTOURS_METERS"),

        ManeuverArrow("FPH_GUIDANCE_MANEUVER_ARROW"),
        ManeuverDots("FPH_GUIDANCE_MANEUVER_DOTS"),
        RouteDiscontinuities("FPH_ROUTE_DISCONTINUITIES"),
        AccuracyRings("FPH_ACCURACY_RINGS");

        /**
         * Only five overlays have a title string and every other value yields null, so the
         * inferred type is Int? and callers must handle a missing title.
         */
        val titleResId
            get() = when (this) {
                UKRightsOfWay -> R.string.map_overlay_uk_rights_of_way
                SlopeAngle -> R.string.map_overlay_slope_angle
                CycleRoutes -> R.string.map_overlay_cycle_routes
                ContoursFeet -> R.string.map_overlays_contours_imperial
                ContoursMeters -> R.string.map_overlay_contours_metric

                else -> null
            }
    }

    /**
     * Named companion whose functions each build fresh source and layer objects, so a group is
     * created per use rather than shared.
     */
    companion object MapLayerGroupFactory {

        /**
         * colorId selects the icon "fph-mile-marker-<colorId>", which must already be registered
         * as an image in the map style for the markers to appear.
         */
        fun createMileMarkers(colorId: String): MapLayerGroup {
            // Pairs the feature "index" value a layer draws with the lowest zoom at which that
            // layer appears.
            data class MarkerLayer(val index: Int, val zoom: Float)

            // The source starts with no features and is identified by the overlay label; line
            // metrics stay off, as no layer in this group needs them.
            val source = GeoJsonSource(MapOverlay.MileMarkers.label, FeatureCollection.fromFeatures(emptyList()), GeoJsonOptions().apply {
                put("lineMetrics", false)
            })

            // One layer per marker interval, each shown from its own minimum zoom.
            val layers = listOf(MarkerLayer(1, 13f), MarkerLayer(2, 12f), MarkerLayer(5, 11f), MarkerLayer(10, 10f)).map { mileMarker ->
                SymbolLayer("mile-marker-${mileMarker.index}-text", source.id).apply {
                    // The "{distance}" token is replaced by each feature's distance property, and
                    // allowing text overlap keeps the number drawn even where it collides with
                    // other symbols.
                    withProperties(
                        PropertyFactory.textColor(Color.WHITE),
                        PropertyFactory.textField("{distance}"),
                        PropertyFactory.textFont(arrayOf("Open Sans Semibold")),
                        PropertyFactory.textSize(8f),
                        PropertyFactory.textAllowOverlap(true),
                        PropertyFactory.iconImage("fph-mile-marker-${colorId}"),
                    )

                    // A feature is drawn only when its index equals this layer's index and
                    // completed is exactly false. A feature with index 3, or with no completed
                    // property, matches no layer and is never shown.
                    setFilter(all(
                        eq(get("index"), literal(mileMarker.index)),
                        // Only show markers that are not completed
                        eq(get("completed"), literal(false))
                    ))

                    // Example: the index-10 layer appears from zoom 10, index 5 joins at 11, index
                    // 2 at 12 and index 1 at 13, so the densest markers show only when zoomed in
                    // closest.
                    minZoom = mileMarker.zoom
                }
            }

            // Mile markers carry only their source and layers; tier stays at the None default and
            // there is no preview image.
            return MapLayerGroup(
                MapOverlay.MileMarkers,
                listOf(source),
                layers
            )
        }

        fun createTurnaroundMarkers(): MapLayerGroup {
            val source = GeoJsonSource(MapOverlay.TurnaroundMarkers.label, FeatureCollection.fromFeatures(emptyList()), GeoJsonOptions().apply {
                put("lineMetrics", false)
            })

            // Draws one icon per point feature, rotated by the feature's "bearing" property in
            // degrees clockwise, so a single image can point along each turnaround's direction.
            val layer = SymbolLayer("turnaround-marker", source.id).apply {
                withProperties(
                    PropertyFactory.iconImage("fph-marker-turnaround"),
                    PropertyFactory.iconRotate(get("bearing")),
                )
            }

            return MapLayerGroup(
                MapOverlay.TurnaroundMarkers,
                listOf(source),
                listOf(layer)
            )
        }

        fun createEndMarkers(): MapLayerGroup {
            val source = GeoJsonSource(MapOverlay.EndMarkers.label, FeatureCollection.fromFeatures(emptyList()), GeoJsonOptions().apply {
                put("lineMetrics", false)
            })

            // The end marker is made of 4 layers:
            // 1. Black outer circle (radius 7)
            // 2. White inner circle (radius 5)
            // 3. Black dot (radius 3, only where type == "finish")
            // 4. Invisible symbol layer
                val casingLayer = CircleLayer("end-marker-casing", source.id).apply {
                    withProperties(
                        PropertyFactory.circleColor(Color.BLACK),
                        PropertyFactory.circleRadius(7f)
                    )
                }
                val markerLayer = CircleLayer("end-marker", source.id).apply {
                    withProperties(
                        PropertyFactory.circleColor(Color.WHITE),
                        PropertyFactory.circleRadius(5f)
                    )
                }
                val dotLayer = CircleLayer("end-marker-dot", source.id).apply {
                    withProperties(
                        PropertyFactory.circleColor(Color.BLACK),
                        PropertyFactory.circleRadius(3f)
                    )
                    // Only features whose type is "finish" get the black centre, which sets finish
                    // markers apart from features with any other type.
                    setFilter(eq(get("type"), "finish"))
                }
                // The transparent bullet still goes through symbol collision, so other labels keep
                // clear of end markers even though nothing visible is drawn.
                val textLayer = SymbolLayer("end-marker-text", source.id).apply {
                    withProperties(
                        PropertyFactory.textField("•"),
                        PropertyFactory.textSize(8f),
                        PropertyFactory.textOpacity(0f)
                    )
                }


            // The casing comes first, then the white disc, then the dot. If the layers are added
            // in this order, each smaller circle draws on top of the larger one, giving a ringed
            // marker.
            return MapLayerGroup(
                MapOverlay.EndMarkers,
                listOf(source),
                listOf(
                    casingLayer,
                    markerLayer,
                    dotLayer,
                    textLayer
                )
            )
        }

        /**
         * Completed routes draw in a fixed grey rather than in a colour passed in by the caller.
         */
        fun createCompletedRoutes(context: Context): MapLayerGroup {
            val source = GeoJsonSource(MapOverlay.CompletedRoutes.label, FeatureCollection.fromFeatures(emptyList()), GeoJsonOptions().apply {
                put("lineMetrics", false)
            })

            // rgb(102, 102, 102) is a mid grey; width 5 with round caps and joins gives smooth
            // ends and bends.
            val layer = LineLayer("completed-route-line", source.id)
                .withProperties(
                    PropertyFactory.lineColor(Expression.rgb(102f, 102f, 102f)),
                    PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                )

            // Invisible "x" glyphs are placed along the line with 1-pixel spacing. At zero opacity
            // they draw nothing but still take part in collision, which keeps other labels off the
            // line.
            val avoidLayer = SymbolLayer("completed-route-line-avoid", source.id).apply {
                withProperties(
                    PropertyFactory.textOpacity(0f),
                    PropertyFactory.textField("x"),
                    PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                    PropertyFactory.textSize(8f),
                    PropertyFactory.symbolSpacing(1f),
                )
            }

            // The line is listed before its avoid layer; there is no casing for completed routes.
            return MapLayerGroup(
                MapOverlay.CompletedRoutes,
                listOf(source),
                listOf(
                    layer,
                    avoidLayer,
                )
            )
        }

        /**
         * Tracks use a caller-supplied colour, a darker casing beneath it and an invisible avoid
         * layer.
         */
        fun createTracks(trackColor: Int): MapLayerGroup {
            val source = GeoJsonSource(MapOverlay.Tracks.label, FeatureCollection.fromFeatures(emptyList()), GeoJsonOptions().apply {
                // Only the tracks and grade sources turn on line metrics, which Mapbox needs in
                // order to evaluate line-progress styling on these lines.
                put("lineMetrics", true)
            })

            // Casing uses the track color with its lightness reduced by 0.2
            val casingHsl = FloatArray(3)
            // colorToHSL fills casingHsl with hue in degrees, and saturation and lightness in
            // 0..1. Example: pure red (255,0,0) is hue 0, saturation 1, lightness 0.5; dropping
            // lightness to 0.3 gives (153,0,0). Black, already at lightness 0, clamps back to 0
            // and stays black.
            ColorUtils.colorToHSL(trackColor, casingHsl)
            val casingColor = ColorUtils.HSLToColor(floatArrayOf(
                casingHsl[0],
                casingHsl[1].clampedTo(0f..1f),
                (casingHsl[2] - 0.2f).clampedTo(0f..1f)
            ))

            // The casing is 7 wide against the 5-wide line, leaving a 1-pixel darker rim on each
            // side when the line draws over it.
            val casingLayer = LineLayer("track-line-casing", source.id)
                .withProperties(
                    PropertyFactory.lineColor(casingColor),
                    PropertyFactory.lineWidth(7f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                )
            val lineLayer = LineLayer("track-line", source.id)
                .withProperties(
                    PropertyFactory.lineColor(trackColor),
                    PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                )

            val avoidLayer = SymbolLayer("track-line-avoid", source.id).apply {
                withProperties(
                    PropertyFactory.textOpacity(0f),
                    PropertyFactory.textField("x"),
                    PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                    PropertyFactory.textSize(8f),
                    PropertyFactory.symbolSpacing(1f),
                )
            }
            // Casing, line, then avoid layer; if added in list order, the coloured line sits above
            // its casing.
            return MapLayerGroup(
                MapOverlay.Tracks,
                listOf(source),
                listOf(casingLayer, lineLayer, avoidLayer)
            )
        }

        /**
         * Same stack as tracks but with its own layer ids and line metrics off, so routes and
         * tracks can be on the map together without id clashes.
         */
        fun createRoutes(routeColor: Int): MapLayerGroup {
            val source = GeoJsonSource(MapOverlay.Routes.label, FeatureCollection.fromFeatures(emptyList()), GeoJsonOptions().apply {
                put("lineMetrics", false)
            })

            // Casing uses the route color with its lightness reduced by 0.2
            val casingHsl = FloatArray(3)
            ColorUtils.colorToHSL(routeColor, casingHsl)
            val casingColor = ColorUtils.HSLToColor(floatArrayOf(
                casingHsl[0],
                casingHsl[1].clampedTo(0f..1f),
                (casingHsl[2] - 0.2f).clampedTo(0f..1f)
            ))

            val casingLayer = LineLayer("route-line-casing", source.id)
                .withProperties(
                    PropertyFactory.lineColor(casingColor),
                    PropertyFactory.lineWidth(7f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                )
            val lineLayer = LineLayer("route-line", source.id)
                .withProperties(
                    PropertyFactory.lineColor(routeColor),
                    PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                )
            val avoidLayer = SymbolLayer("route-line-avoid", source.id).apply {
                withProperties(
                    PropertyFactory.textOpacity(0f),
                    PropertyFactory.textField("x"),
                    PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                    PropertyFactory.textSize(8f),
                    PropertyFactory.symbolSpacing(1f),
                )
            }
            return MapLayerGroup(
                MapOverlay.Routes,
                listOf(source),
                listOf(casingLayer, lineLayer, avoidLayer)
            )
        }

        /**
         * Draws a dotted line in the given colour over every line feature in this source.
         */
        fun createRouteDiscontinuities(trackColor: Int): MapLayerGroup {
            val source = GeoJsonSource(MapOverlay.RouteDiscontinuities.label, FeatureCollection.fromFeatures(emptyList()), GeoJsonOptions().apply {
                put("lineMetrics", false)
            })

            val layer = LineLayer("route-discontinuities", source.id).apply {
                // Dash lengths count in line widths, so at width 3 the 1.5 gap becomes 4.5 pixels
                // and a round dot repeats every 4.5 pixels along the line.
                withProperties(
                    PropertyFactory.lineWidth(3f),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    // Zero-length dashes with round caps draw the line as dots.
                    PropertyFactory.lineDasharray(arrayOf(0f, 1.5f)),
                    PropertyFactory.lineColor(trackColor),
                )
            }

            return MapLayerGroup(
                MapOverlay.RouteDiscontinuities,
                listOf(source),
                listOf(layer)
            )
        }

        /**
         * Builds a white line with a grey casing for the maneuver path, plus a two-layer arrowhead
         * drawn at features whose type is "arrowhead".
         */
        fun createManeuverArrow(): MapLayerGroup {
            val source = GeoJsonSource(MapOverlay.ManeuverArrow.label, FeatureCollection.fromFeatures(emptyList()), GeoJsonOptions().apply {
                put("lineMetrics", false)
            })

            // Casing is white with its lightness reduced by 0.2
            val casingHsl = FloatArray(3)
            // White has lightness 1, so subtracting 0.2 gives lightness 0.8, a light grey of about
            // (204,204,204); the clamp never takes effect here.
            ColorUtils.colorToHSL(Color.WHITE, casingHsl)
            val casingColor = ColorUtils.HSLToColor(floatArrayOf(
                casingHsl[0],
                casingHsl[1].clampedTo(0f..1f),
                (casingHsl[2] - 0.2f).clampedTo(0f..1f)
            ))

            val layers = arrayOf(
                // Line casing
                LineLayer("maneuver-arrow-line-casing", source.id)
                    .withProperties(
                        PropertyFactory.lineColor(casingColor),
                        PropertyFactory.lineWidth(7f),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    ),
                // Line
                LineLayer("maneuver-arrow-line", source.id)
                    .withProperties(
                        PropertyFactory.lineColor(Color.WHITE),
                        PropertyFactory.lineWidth(5f),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    ),
                // Line avoid
                SymbolLayer("maneuver-arrow-line-avoid", source.id).apply {
                    withProperties(
                        PropertyFactory.textOpacity(0f),
                        PropertyFactory.textField("x"),
                        PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                        PropertyFactory.textSize(8f),
                        PropertyFactory.symbolSpacing(1f),
                    )
                },
                // Arrow casing
                SymbolLayer("maneuver-arrow-case", source.id).apply {
                    // The grey arrow is drawn at 0.6 scale under the white one at 0.5, leaving a
                    // grey edge around the white head. Allowing overlap and ignoring placement
                    // keep it visible through collisions, and map rotation alignment keeps the
                    // bearing-rotated icon pointing along the road when the map turns.
                    withProperties(
                        PropertyFactory.iconImage("fph-arrow-gray"),
                        PropertyFactory.iconSize(0.6f),
                        PropertyFactory.iconRotate(get("bearing")),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                        PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_POINT),
                        PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                        PropertyFactory.iconTranslateAnchor(Property.ICON_TRANSLATE_ANCHOR_MAP),
                    )
                    // Both arrow layers share this filter, so only features typed "arrowhead" get
                    // an arrow icon.
                    setFilter(eq(get("type"), "arrowhead"))
                },
                // Arrow
                SymbolLayer("maneuver-arrow", source.id).apply {
                    withProperties(
                        PropertyFactory.iconImage("fph-arrow-white"),
                        PropertyFactory.iconSize(0.5f),
                        PropertyFactory.iconRotate(get("bearing")),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                        PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_POINT),
                        PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                        PropertyFactory.iconTranslateAnchor(Property.ICON_TRANSLATE_ANCHOR_VIEWPORT),
                    )
                    setFilter(eq(get("type"), "arrowhead"))
                }
            )

            // Drawing order follows the array: casing, line, avoid, grey arrow, then white arrow.
            return MapLayerGroup(MapOverlay.ManeuverArrow, listOf(source), layers.toList())
        }

        /**
         * The grade ranges come from ColorGrade with the activity fixed to Unknown, so the colours
         * here do not change with the activity type.
         */
        fun createRouteGrades(context: Context): MapLayerGroup {
            val source = GeoJsonSource(MapOverlay.RouteGrades.label, FeatureCollection.fromFeatures(emptyList()), GeoJsonOptions().apply {
                put("lineMetrics", true)
            })

            val grades = ColorGrade.createColorGradesForActivity(ActivityType.Unknown, context)

            // The step expression colours each segment by its "abs_grade" property. Values below
            // the first stop draw black, and each grade range's start selects that range's color.
            // Mapbox requires step stops in strictly ascending order, so the grades must come back
            // sorted by start with no repeated starts, or the expression is rejected.
            val layers = arrayOf(
                LineLayer("route-grade-line", source.id)
                    .withProperties(
                        PropertyFactory.lineWidth(5f),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                        PropertyFactory.lineColor(Expression.step(
                            get("abs_grade"),
                            Expression.color(Color.BLACK),
                            *grades.map {
                                // Example: with ranges starting at 0, 5 and 10, a segment with
                                // abs_grade 7 takes the colour of the range starting at 5, one at
                                // 12 takes the third colour, and a value below 0 falls back to
                                // black.
                                Expression.stop(it.grades.start, Expression.color(it.color))
                            }.toTypedArray()
                        )),
                    )
            )

            // Grades use a single line layer, with no casing or avoid layer.
            return MapLayerGroup(
                MapOverlay.RouteGrades,
                listOf(source),
                layers.toList()
            )
        }

        /**
         * Adds nothing to the map itself. Applying it shows the base style's metre contour and
         * peak-label layers and hides the feet ones, and it requires the Legacy tier.
         */
        fun createContoursMeters(): MapLayerGroup {
            return MapLayerGroup(
                MapOverlay.ContoursMeters,
                emptyList(),
                emptyList(),
                visibleLayers = listOf("contour-line-m", "contour-label-m", "mountain-peak-label-m"),
                hiddenLayers = listOf("contour-line-ft", "contour-label-ft", "mountain-peak-label-ft"),
                eliteTier = EliteTier.Legacy,
                previewImage = R.drawable.map_contours_metric
            )
        }

        /**
         * Mirror of the metric group: the same six base-style layer ids, with the shown and hidden
         * roles swapped.
         */
        fun createContoursFeet(): MapLayerGroup {
            return MapLayerGroup(
                MapOverlay.ContoursFeet,
                emptyList(),
                emptyList(),
                visibleLayers = listOf("contour-line-ft", "contour-label-ft", "mountain-peak-label-ft"),
                hiddenLayers = listOf("contour-line-m", "contour-label-m", "mountain-peak-label-m"),
                eliteTier = EliteTier.Legacy,
                previewImage = R.drawable.map_contours_feet
            )
        }

        /**
         * Returns the enabled overlays the given tier may use. A group passes when its required
         * tier compares less than or equal to the given tier. Only overlays that createForOverlay
         * can build survive, so enabled overlays such as Routes or Tracks are never returned.
         */
        fun getOverlaysForTier(eliteTier: EliteTier, context: Context): List<MapOverlay> {
            // Each check builds a whole group, including a raster source and layer for SlopeAngle,
            // only to read its eliteTier.
            return getEnabledOverlays(context).mapNotNull { createForOverlay(it) }.filter { it.eliteTier <= eliteTier }.map { it.identifier }
        }

        /**
         * Builds the five overlays that need no caller arguments: both contour units, cycle
         * routes, UK rights of way and slope angle. Every other overlay returns null and must come
         * from its own factory.
         */
        fun createForOverlay(overlay: MapOverlay): MapLayerGroup? {
            return when (overlay) {
                MapOverlay.ContoursFeet -> {
                    createContoursFeet()
                }
                MapOverlay.ContoursMeters -> {
                    createContoursMeters()
                }
                // Only shows the base style's "road-cycleway" layer and hides nothing.
                MapOverlay.CycleRoutes -> {
                    MapLayerGroup(
                        MapOverlay.CycleRoutes,
                        emptyList(),
                        emptyList(),
                        visibleLayers = listOf("road-cycleway"),
                        eliteTier = EliteTier.Legacy,
                        previewImage = R.drawable.map_bike_routes
                    )
                }
                // Needs the Elite tier, unlike the Legacy tier used by the other overlays built
                // here.
                MapOverlay.UKRightsOfWay -> {
                    MapLayerGroup(
                        MapOverlay.UKRightsOfWay,
                        emptyList(),
                        emptyList(),
                        visibleLayers = listOf("uk-row"),
                        eliteTier = EliteTier.Elite,
                        previewImage = R.drawable.map_uk_row
                    )
                }
                // The only overlay in this function with its own source, a raster source whose id
                // is the overlay label.
                MapOverlay.SlopeAngle -> {
                    val source = RasterSource(MapOverlay.SlopeAngle.label, TileSet(
                        "2.1.0", "https://maps.example/slope/{z}/{x}/{y}.png"
                    ).apply {
                        // Tiles are requested for zoom levels 10 through 15 only; the trailing 512
                        // is the tile size in pixels.
                        setMinZoom(10f)
                        setMaxZoom(15f)
                    }, 512)

                    val layer = RasterLayer("slope-shading", source.id).apply {
                        // A quarter opacity lets the base map show through the slope shading.
                        withProperties(
                            PropertyFactory.rasterOpacity(0.25f),
                        )
                    }

                    MapLayerGroup(
                        MapOverlay.SlopeAngle,
                        listOf(source),
                        listOf(layer),
                        eliteTier = EliteTier.Legacy,
                        previewImage = R.drawable.map_slope_angle
                    )
                }
                else -> null
            }
        }

        /**
         * Reads the saved label set under "fph_map_overlays" and keeps labels that match a
         * MapOverlay label, dropping unknown ones. A missing set gives an empty list, and the
         * result follows the stored set's iteration order.
         */
        fun getEnabledOverlays(context: Context): List<MapOverlay> {
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("fph_map_overlays", emptySet())
                ?.mapNotNull { label -> MapOverlay.values().firstOrNull { it.label == label } } ?: emptyList()
        }
    }
}
