/*
 * Catalogues the map base layers the app offers. Each companion factory builds a fresh MapBasemap
 * holding a display-name resource, an optional preview drawable, the tier needed to use it, a
 * dark-theme flag, an optional start camera, a style location and a list of attribution entries.
 * BasemapIdentifier gives each layer a stable string key, and forIdentifier turns an identifier
 * back into its full descriptor. recentBasemaps uses that lookup to rebuild a list from keys
 * stored as a JSON array in the default shared preferences, and findAvailable narrows that list to
 * layers the given tier permits. When nothing fits, defaultBasemap picks a layer from the tier
 * held by the global PurchaseManager instance. Instances compare by value, so separately built
 * copies of the same layer are equal.
 */
package com.pelnerix.footpath.map

import android.content.Context
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.store.PurchaseManager
import com.mapbox.geojson.Point
import java.net.URI
import org.json.JSONArray

class MapBasemap(
    val identifier: BasemapIdentifier,
    val nameRes: Int,
    val description: Int? = null,
    val previewImage: Int? = null,
    val eliteTier: EliteTier = EliteTier.None,
    val darkTheme: Boolean,
    val coordinate: Point? = null,
    val zoom: Double? = null,
    val url: String,
    val attribution: List<MapAttribution>
) {

    /**
     * Stable string keys for each layer. recentBasemaps matches stored preference values against
     * key, not against the enum constant name. Renaming a constant leaves saved data readable, but
     * changing a key makes saved entries for that layer unresolvable, and they are then skipped
     * without error. Every constant also needs its own branch in forIdentifier, whose when has no
     * else.
     */
    enum class BasemapIdentifier(val key: String) {
        Empty("FPH_EMPTY"),
        Usgs("USGS"),
        FootpathLight("FPH_LIGHT"),
        FootpathBasic("FPH_BASIC"),
        /**
         * Here the key differs from the constant name, and only the key is written to and read
         * from preferences.
         */
        FootpathTopo("FPH_OUTDOORS"),
        MapboxOutdoors("MBX_OUTDOORS"),
        MapboxLight("MBX_LIGHT"),
        MapboxDark("MBX_DARK"),
        MapboxStreets("MBX_STREETS"),
        SatelliteTopo("SATELLITE_OUTDOORS"),
        SatelliteLive("SATELLITE_LATEST"),
        SatelliteLiveCloudless("SATELLITE_CLOUDLESS"),
        SatelliteLiveFalseColor("SATELLITE_FALSE_COLOR"),
        SatelliteNAIP("SATELLITE_NAIP"),
        SatelliteStreets("SATELLITE_STREETS"),
        Satellite3d("SATELLITE_3D"),
        NavigationDark("NAVIGATION_DARK"),
        OpenCycleMap("OPENCYCLEMAP"),
        ThunderforestLandscape("TF_LANDSCAPE"),
        ThunderforestOutdoors("TF_OUTDOORS"),
        IgnFrance("IGN_FRANCE"),
        IgnSpain("IGN_SPAIN"),
        SwissTopo("SWISSTOPO"),
        /**
         * The key is not derived from the constant name. Stored lists refer to this layer by this
         * key.
         */
        NzTopo("LINZ"),
        BasemapAt("BASEMAP_AT"),
        NorwayTopo("NORWAY_TOPO"),
        FinlandTopo("FINLAND_TOPO"),
        SwedenTopo("SWEDEN_TOPO"),
        DenmarkTopo("DENMARK_TOPO"),
        JapanTopo("JAPAN_TOPO"),
        NoaaNauticalRaster("NOAA_NAUTICAL_RASTER");

        companion object
    }

    /**
     * Every factory builds a new object on each call and nothing is cached. Two calls for the same
     * layer give objects that are not identical (=== is false) but are equal under the overridden
     * equals.
     */
    companion object {

        /**
         * Tier Legacy, light theme, with a fixed start camera at zoom 12.0 and one attribution
         * entry. Each URI(...) here parses its string when the factory runs and throws
         * URISyntaxException on a malformed value, so a bad attribution link fails at construction
         * rather than when it is shown.
         */
        fun usgs(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.Usgs,
                    nameRes = R.string.map_basemap_usgs,
                    description = null,
                    previewImage = R.drawable.map_usgs_2,
                    eliteTier = EliteTier.Legacy,
                    darkTheme = false,
                    coordinate = Point.fromLngLat(-121.758431856640190, 46.852968541774146),
                    zoom = 12.0,
                    url = "https://gl-styles.trailway.example/styles/usgs.json",
                    attribution = listOf(
                            MapAttribution(
                                    "USGS",
                                    URI("https://www.usgs.gov/core-science-systems/national-geospatial-program/topographic-maps")
                            )
                    )
            )
        }

        fun mapboxOutdoors(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.MapboxOutdoors,
                    nameRes = R.string.map_basemap_mapbox_outdoors,
                    description = null,
                    previewImage = R.drawable.map_mapbox_outdoors,
                    eliteTier = EliteTier.None,
                    darkTheme = false,
                    coordinate = null,
                    zoom = null,
                    url = "mapbox://styles/mapbox/outdoors-v11",
                    attribution = listOf(
                            MapAttribution(
                                    "© Mapbox",
                                    URI("https://www.mapbox.com/about/maps/")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            )
                    )
            )
        }

        fun mapboxDark(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.MapboxDark,
                    nameRes = R.string.map_basemap_mapbox_dark,
                    description = null,
                    previewImage = R.drawable.map_mapbox_dark,
                    eliteTier = EliteTier.None,
                    darkTheme = true,
                    coordinate = null,
                    zoom = null,
                    url = "mapbox://styles/mapbox/dark-v10",
                    attribution = listOf(
                            MapAttribution(
                                    "© Mapbox",
                                    URI("https://www.mapbox.com/about/maps/")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            )
                    )
            )
        }

        /**
         * Same shape as mapboxOutdoors and mapboxLight: tier None, light theme, no start camera
         * and two attribution entries. Only the identifier, name, preview and style URI differ.
         */
        fun mapboxStreets(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.MapboxStreets,
                    nameRes = R.string.map_basemap_mapbox_streets,
                    description = null,
                    previewImage = R.drawable.map_mapbox_streets,
                    eliteTier = EliteTier.None,
                    darkTheme = false,
                    coordinate = null,
                    zoom = null,
                    url = "mapbox://styles/mapbox/streets-v11",
                    attribution = listOf(
                            MapAttribution(
                                    "© Mapbox",
                                    URI("https://www.mapbox.com/about/maps/")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            )
                    )
            )
        }

        /**
         * Tier None and light theme, with no camera. It is distinguished from mapboxStreets only
         * by identifier, name, preview and style URI, which is enough for equals to treat the two
         * as different.
         */
        fun mapboxLight(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.MapboxLight,
                    nameRes = R.string.map_basemap_mapbox_light,
                    description = null,
                    previewImage = R.drawable.map_mapbox_light,
                    eliteTier = EliteTier.None,
                    darkTheme = false,
                    coordinate = null,
                    zoom = null,
                    url = "mapbox://styles/mapbox/light-v10",
                    attribution = listOf(
                            MapAttribution(
                                    "© Mapbox",
                                    URI("https://www.mapbox.com/about/maps/")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            )
                    )
            )
        }

        /**
         * Tier Legacy with darkTheme true and a start camera at zoom 11.67. It carries four
         * attribution entries. Because equals compares attribution lists in order, reordering them
         * here makes new instances unequal to ones built before the change.
         */
        fun satelliteTopo(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.SatelliteTopo,
                    nameRes = R.string.map_basemap_satellite_topo,
                    description = null,
                    previewImage = R.drawable.map_satellite_topo,
                    eliteTier = EliteTier.Legacy,
                    darkTheme = true,
                    coordinate = Point.fromLngLat(-112.128162490663840, 36.062602608572604),
                    zoom = 11.67,
                    url = "https://gl-styles.trailway.example/styles/satellite-outdoors.json",
                    attribution = listOf(
                            MapAttribution(
                                    "© Trailway",
                                    URI("https://trailway.example")
                            ),
                            MapAttribution(
                                    "© Mapbox",
                                    URI("https://www.mapbox.com/about/maps/")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            ),
                            MapAttribution(
                                    "© ESRI",
                                    URI("https://esri.com")
                            )
                    )
            )
        }

        /**
         * Tier Elite with darkTheme true. Its start zoom of 14.0 is the largest of any factory in
         * this file, and it shares the four-entry attribution list used by the other gated
         * satellite styles.
         */
        fun satelliteNaip(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.SatelliteNAIP,
                    nameRes = R.string.map_basemap_satellite_naip,
                    description = null,
                    previewImage = R.drawable.map_satellite_hq,
                    eliteTier = EliteTier.Elite,
                    darkTheme = true,
                    coordinate = Point.fromLngLat(-118.513135757741, 37.09657628695621),
                    zoom = 14.0,
                    url = "https://gl-styles.trailway.example/styles/satellite-naip.json",
                    attribution = listOf(
                            MapAttribution(
                                    "© Trailway",
                                    URI("https://trailway.example")
                            ),
                            MapAttribution(
                                    "© Mapbox",
                                    URI("https://www.mapbox.com/about/maps/")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            ),
                            MapAttribution(
                                    "© ESRI",
                                    URI("https://esri.com")
                            )
                    )
            )
        }

        /**
         * Tier None despite its dark theme and satellite attribution, so findAvailable accepts it
         * for every tier. It has no start camera, and its name resource is the plain satellite one
         * rather than a topo or live variant.
         */
        fun satelliteStreets(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.SatelliteStreets,
                    nameRes = R.string.map_basemap_satellite,
                    description = null,
                    previewImage = R.drawable.map_satellite,
                    eliteTier = EliteTier.None,
                    darkTheme = true,
                    coordinate = null,
                    zoom = null,
                    url = "https://gl-styles.trailway.example/styles/satellite-streets.json",
                    attribution = listOf(
                            MapAttribution(
                                    "© Mapbox",
                                    URI("https://www.mapbox.com/about/maps/")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            ),
                            MapAttribution(
                                    "© ESRI",
                                    URI("https://esri.com")
                            )
                    )
            )
        }

        /**
         * The three live satellite factories (this one, satelliteLive and satelliteLiveCloudless)
         * share the Elite tier, the same start coordinate, zoom 10.0 and the same four attribution
         * entries. They differ only in identifier, name, preview drawable and style URL. Each
         * literal is repeated, so moving the shared camera means editing all three.
         */
        fun satelliteLiveFalseColor(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.SatelliteLiveFalseColor,
                nameRes = R.string.map_basemap_satellite_live_false_color,
                description = null,
                previewImage = R.drawable.map_satellite_live_false_color,
                eliteTier = EliteTier.Elite,
                darkTheme = true,
                coordinate = Point.fromLngLat(-118.500895, 37.121043),
                zoom = 10.0,
                url = "https://gl-styles.trailway.example/styles/satellite-false-color.json",
                attribution = listOf(
                    MapAttribution(
                        "© Trailway",
                        URI("https://trailway.example")
                    ),
                    MapAttribution(
                        "© Mapbox",
                        URI("https://www.mapbox.com/about/maps/")
                    ),
                    MapAttribution(
                        "© OpenStreetMap",
                        URI("https://www.openstreetmap.org/about/")
                    ),
                    MapAttribution(
                        "© ESRI",
                        URI("https://esri.com")
                    )
                )
            )
        }

        /**
         * Same tier, camera and attribution as satelliteLiveFalseColor. Only the identifier, name,
         * preview and style URL set it apart.
         */
        fun satelliteLive(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.SatelliteLive,
                nameRes = R.string.map_basemap_satellite_live,
                description = null,
                previewImage = R.drawable.map_satellite_live,
                eliteTier = EliteTier.Elite,
                darkTheme = true,
                coordinate = Point.fromLngLat(-118.500895, 37.121043),
                zoom = 10.0,
                url = "https://gl-styles.trailway.example/styles/satellite-latest.json",
                attribution = listOf(
                    MapAttribution(
                        "© Trailway",
                        URI("https://trailway.example")
                    ),
                    MapAttribution(
                        "© Mapbox",
                        URI("https://www.mapbox.com/about/maps/")
                    ),
                    MapAttribution(
                        "© OpenStreetMap",
                        URI("https://www.openstreetmap.org/about/")
                    ),
                    MapAttribution(
                        "© ESRI",
                        URI("https://esri.com")
                    )
                )
            )
        }

        /**
         * Third member of the live satellite set. Its preview drawable is a separate resource from
         * satelliteLive's even though every other gated setting matches.
         */
        fun satelliteLiveCloudless(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.SatelliteLiveCloudless,
                nameRes = R.string.map_basemap_satellite_live_cloudless,
                description = null,
                previewImage = R.drawable.map_satellite_live_2,
                eliteTier = EliteTier.Elite,
                darkTheme = true,
                coordinate = Point.fromLngLat(-118.500895, 37.121043),
                zoom = 10.0,
                url = "https://gl-styles.trailway.example/styles/satellite-cloudless.json",
                attribution = listOf(
                    MapAttribution(
                        "© Trailway",
                        URI("https://trailway.example")
                    ),
                    MapAttribution(
                        "© Mapbox",
                        URI("https://www.mapbox.com/about/maps/")
                    ),
                    MapAttribution(
                        "© OpenStreetMap",
                        URI("https://www.openstreetmap.org/about/")
                    ),
                    MapAttribution(
                        "© ESRI",
                        URI("https://esri.com")
                    )
                )
            )
        }

        /**
         * One of three factories with a null previewImage, along with empty and footpathLight, so
         * code that shows previews must handle null. It has tier None, a dark theme and no start
         * camera.
         */
        fun navigationDark(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.NavigationDark,
                    nameRes = R.string.map_basemap_navigation_dark,
                    description = null,
                    previewImage = null,
                    eliteTier = EliteTier.None,
                    darkTheme = true,
                    coordinate = null,
                    zoom = null,
                    url = "https://gl-styles.trailway.example/styles/trailway-guidance-dark.json",
                    attribution = listOf(
                            MapAttribution(
                                    "© Trailway",
                                    URI("https://trailway.example")
                            ),
                            MapAttribution(
                                    "© Mapbox",
                                    URI("https://www.mapbox.com/about/maps/")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            )
                    )
            )
        }

        /**
         * openCycleMap, thunderforestLandscape and thunderforestOutdoors share a start coordinate,
         * tier Legacy, a light theme and the same two attribution entries. This one starts at zoom
         * 11.66, and the other two start at 11.58.
         */
        fun openCycleMap(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.OpenCycleMap,
                    nameRes = R.string.map_basemap_opencyclemap,
                    description = null,
                    previewImage = R.drawable.map_opencyclemap,
                    eliteTier = EliteTier.Legacy,
                    darkTheme = false,
                    coordinate = Point.fromLngLat(-1.7618376982542259, 51.889284846372820),
                    zoom = 11.66,
                    url = "https://gl-styles.trailway.example/styles/tf-opencyclemap.json",
                    attribution = listOf(
                            MapAttribution(
                                    "© Thunderforest",
                                    URI("https://thunderforest.com")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            )
                    )
            )
        }

        /**
         * Identical to thunderforestOutdoors in tier, camera, zoom and attribution. Only the
         * identifier, name, preview and style URL differ.
         */
        fun thunderforestLandscape(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.ThunderforestLandscape,
                    nameRes = R.string.map_basemap_thunderforest_landscape,
                    description = null,
                    previewImage = R.drawable.map_thunderforest_landscape,
                    eliteTier = EliteTier.Legacy,
                    darkTheme = false,
                    coordinate = Point.fromLngLat(-1.7618376982542259, 51.889284846372820),
                    zoom = 11.58,
                    url = "https://gl-styles.trailway.example/styles/tf-landscape.json",
                    attribution = listOf(
                            MapAttribution(
                                    "© Thunderforest",
                                    URI("https://thunderforest.com")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            )
                    )
            )
        }

        /**
         * Last of the three layers that share a start coordinate. It uses zoom 11.58 like
         * thunderforestLandscape.
         */
        fun thunderforestOutdoors(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.ThunderforestOutdoors,
                    nameRes = R.string.map_basemap_thunderforest_outdoors,
                    description = null,
                    previewImage = R.drawable.map_thunderforest_outdoors,
                    eliteTier = EliteTier.Legacy,
                    darkTheme = false,
                    coordinate = Point.fromLngLat(-1.7618376982542259, 51.889284846372820),
                    zoom = 11.58,
                    url = "https://gl-styles.trailway.example/styles/tf-outdoors.json",
                    attribution = listOf(
                            MapAttribution(
                                    "© Thunderforest",
                                    URI("https://thunderforest.com")
                            ),
                            MapAttribution(
                                    "© OpenStreetMap",
                                    URI("https://www.openstreetmap.org/about/")
                            )
                    )
            )
        }

        /**
         * Every regional factory from here through noaaNauticalRaster is tier Elite, light theme,
         * with one attribution entry and its own fixed start camera. This one opens at zoom 11.25.
         */
        fun ignFrance(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.IgnFrance,
                nameRes = R.string.map_basemap_ign_france,
                description = null,
                previewImage = R.drawable.map_france_ign,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(6.532899608956427, 45.06208215859374),
                zoom = 11.25,
                url = "https://gl-styles.trailway.example/styles/ign-fr.json",
                attribution = listOf(
                    MapAttribution(
                        "© IGN",
                        URI("https://ign.fr")
                    )
                )
            )
        }

        /**
         * Tier Elite, starting at zoom 13.5, the second-largest start zoom in the file after
         * satelliteNaip.
         */
        fun ignSpain(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.IgnSpain,
                nameRes = R.string.map_basemap_ign_spain,
                description = null,
                previewImage = R.drawable.map_spain_ign,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(-3.587229249799293, 37.17659135757732),
                zoom = 13.5,
                url = "https://gl-styles.trailway.example/styles/ign-es.json",
                attribution = listOf(
                    MapAttribution(
                        "© IGN",
                        URI("http://www.ign.es")
                    )
                )
            )
        }

        /**
         * Tier Elite, starting at zoom 11.59. Its single attribution entry is its only credit
         * line.
         */
        fun swissTopo(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.SwissTopo,
                nameRes = R.string.map_basemap_swisstopo,
                description = null,
                previewImage = R.drawable.map_swisstopo,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(7.651181397027926, 45.972976135572424),
                zoom = 11.59,
                url = "https://gl-styles.trailway.example/styles/swisstopo.json",
                attribution = listOf(
                    MapAttribution(
                        "© Swisstopo",
                        URI("https://www.swisstopo.admin.ch/")
                    )
                )
            )
        }

        /**
         * Tier Elite. Its start coordinate has a negative latitude and a positive longitude above
         * 170, which is valid input for Point.fromLngLat (longitude first).
         */
        fun nzTopo(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.NzTopo,
                nameRes = R.string.map_basemap_nz_topo,
                description = null,
                previewImage = R.drawable.map_nz_topo,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(172.688583664947940, -43.626630157971654),
                zoom = 11.73,
                url = "https://gl-styles.trailway.example/styles/nz-topo.json",
                attribution = listOf(
                    MapAttribution(
                        "© LINZ Data",
                        URI("https://www.linz.govt.nz/land/maps/topographic-maps/topo50-maps")
                    )
                )
            )
        }

        /**
         * Tier Elite, starting at zoom 11.73, the same zoom used by nzTopo and japanTopo.
         */
        fun basemapAt(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.BasemapAt,
                nameRes = R.string.map_basemap_basemapat,
                description = null,
                previewImage = R.drawable.map_basemap_at,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(11.378789950000055, 47.285507476782804),
                zoom = 11.73,
                url = "https://gl-styles.trailway.example/styles/basemap-at.json",
                attribution = listOf(
                    MapAttribution(
                        "© basemap.at",
                        URI("http://www.basemap.at/")
                    )
                )
            )
        }

        /**
         * Tier Elite with a start zoom of exactly 12.0, the same as usgs.
         */
        fun norwayTopo(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.NorwayTopo,
                nameRes = R.string.map_basemap_norway_topo,
                description = null,
                previewImage = R.drawable.map_norway_topo,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(6.753882870408404, 60.13148883602179),
                zoom = 12.0,
                url = "https://gl-styles.trailway.example/styles/norway-topo.json",
                attribution = listOf(
                    MapAttribution(
                        "© Kartverket",
                        URI("https://www.kartverket.no/")
                    )
                )
            )
        }

        /**
         * Tier Elite, starting at zoom 12.72.
         */
        fun finlandTopo(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.FinlandTopo,
                nameRes = R.string.map_basemap_finland_topo,
                description = null,
                previewImage = R.drawable.map_finland_topo,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(24.511116779450305, 60.30971913714873),
                zoom = 12.72,
                url = "https://gl-styles.trailway.example/styles/finland-topo.json",
                attribution = listOf(
                    MapAttribution(
                        "© Maanmittauslaitos",
                        URI("https://www.maanmittauslaitos.fi/en")
                    )
                )
            )
        }

        fun swedenTopo(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.SwedenTopo,
                nameRes = R.string.map_basemap_sweden_topo,
                description = null,
                previewImage = R.drawable.map_sweden_topo,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(18.776893158954863, 68.34690522624709),
                zoom = 10.5,
                url = "https://gl-styles.trailway.example/styles/sweden-topo.json",
                attribution = listOf(
                    MapAttribution(
                        "Lantmäteriet",
                        URI("https://www.lantmateriet.se/")
                    )
                )
            )
        }

        /**
         * Tier Elite, starting at zoom 12.6, with a single attribution entry.
         */
        fun denmarkTopo(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.DenmarkTopo,
                nameRes = R.string.map_basemap_denmark_topo,
                description = null,
                previewImage = R.drawable.map_denmark_topo,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(9.541307615258063, 56.12914665072347),
                zoom = 12.6,
                url = "https://gl-styles.trailway.example/styles/denmark-topo.json",
                attribution = listOf(
                    MapAttribution(
                        "© DTK",
                        URI("https://datafordeler.dk")
                    )
                )
            )
        }

        /**
         * Tier Elite, starting at zoom 11.73. Its attribution text contains non-ASCII characters,
         * so the source must be compiled as UTF-8 for the label to appear correctly.
         */
        fun japanTopo(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.JapanTopo,
                nameRes = R.string.map_basemap_japan_topo,
                description = null,
                previewImage = R.drawable.map_japan_topo,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(138.72777769999993, 35.360555512769686),
                zoom = 11.73,
                url = "https://gl-styles.trailway.example/styles/japan-topo.json",
                attribution = listOf(
                    MapAttribution(
                        "© 国土地理院",
                        URI("https://maps.gsi.go.jp/development/ichiran.html")
                    )
                )
            )
        }

        /**
         * Tier Elite, starting at zoom 12.08. It is the last of the single-attribution regional
         * layers.
         */
        fun noaaNauticalRaster(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.NoaaNauticalRaster,
                nameRes = R.string.map_basemap_noaa_nautical,
                description = null,
                previewImage = R.drawable.map_noaa_nautical,
                eliteTier = EliteTier.Elite,
                darkTheme = false,
                coordinate = Point.fromLngLat(-122.479998019739360, 37.821115618750696),
                zoom = 12.08,
                url = "https://gl-styles.trailway.example/styles/noaa-nautical-raster.json",
                attribution = listOf(
                    MapAttribution(
                        "© NOAA",
                        URI("https://www.nauticalcharts.noaa.gov")
                    )
                )
            )
        }

        /**
         * Returned by defaultBasemap for any tier at or above Legacy. Because its own tier is
         * Legacy, findAvailable called with a Legacy tier accepts it (Legacy <= Legacy). It
         * carries the four-entry attribution list.
         */
        fun footpathTopo(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.FootpathTopo,
                nameRes = R.string.map_basemap_footpath_outdoors,
                description = null,
                previewImage = R.drawable.map_footpath_outdoors,
                eliteTier = EliteTier.Legacy,
                darkTheme = false,
                coordinate = Point.fromLngLat(-119.534554481516700, 37.745023197823556),
                zoom = 11.8,
                url = "https://gl-styles.trailway.example/styles/trailway-outdoors.json",
                attribution = listOf(
                    MapAttribution(
                        "© Trailway",
                        URI("https://trailway.example")
                    ),
                    MapAttribution(
                        "© Mapbox",
                        URI("https://www.mapbox.com/about/maps/")
                    ),
                    MapAttribution(
                        "© OpenStreetMap",
                        URI("https://www.openstreetmap.org/about/")
                    ),
                    MapAttribution(
                        "© ESRI",
                        URI("https://esri.com")
                    )
                )
            )
        }

        /**
         * Uses the same style URL as empty() and has no attribution, yet it is a separate layer.
         * Its identifier, name, tier (Legacy), darkTheme (true) and camera all differ from
         * empty(), so equals treats the two as unequal and forIdentifier routes them separately.
         */
        fun satellite3d(): MapBasemap {
            return MapBasemap(
                    identifier = BasemapIdentifier.Satellite3d,
                    nameRes = R.string.map_basemap_satellite_3d,
                    description = null,
                    previewImage = R.drawable.map_satellite_3d,
                    eliteTier = EliteTier.Legacy,
                    darkTheme = true,
                    coordinate = Point.fromLngLat(7.660200848054046, 45.980491406982566),
                    zoom = 12.44,
                    url = "https://gl-styles.trailway.example/styles/empty.json",
                    attribution = emptyList()
            )
        }

        /**
         * The minimal descriptor: tier None, light theme, and no preview, camera or attribution.
         * Its style URL is shared with satellite3d.
         */
        fun empty(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.Empty,
                nameRes = R.string.map_basemap_empty,
                description = null,
                previewImage = null,
                eliteTier = EliteTier.None,
                darkTheme = false,
                coordinate = null,
                zoom = null,
                url = "https://gl-styles.trailway.example/styles/empty.json",
                attribution = emptyList()
            )
        }

        fun footpathLight(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.FootpathLight,
                nameRes = R.string.map_basemap_footpath_light,
                description = null,
                previewImage = null,
                eliteTier = EliteTier.None,
                darkTheme = false,
                coordinate = null,
                zoom = null,
                url = "mapbox://styles/mapuser/ciy6kgr8d003c2st24kpg9hx5",
                attribution = listOf(
                        MapAttribution(
                                "© Mapbox",
                                URI("https://www.mapbox.com/about/maps/")
                        ),
                        MapAttribution(
                                "© OpenStreetMap",
                                URI("https://www.openstreetmap.org/about/")
                        )
                )
            )
        }

        /**
         * Reuses footpathTopo's preview drawable while loading a different style URL and staying
         * at tier None, and it carries three attribution entries instead of four.
         */
        fun footpathBasic(): MapBasemap {
            return MapBasemap(
                identifier = BasemapIdentifier.FootpathBasic,
                nameRes = R.string.map_basemap_footpath_basic,
                description = null,
                previewImage = R.drawable.map_footpath_outdoors,
                eliteTier = EliteTier.None,
                darkTheme = false,
                coordinate = null,
                zoom = null,
                url = "https://gl-styles.trailway.example/styles/trailway-basic.json",
                attribution = listOf(
                        MapAttribution(
                                "© Trailway",
                                URI("https://trailway.example")
                        ),
                        MapAttribution(
                                "© Mapbox",
                                URI("https://www.mapbox.com/about/maps/")
                        ),
                        MapAttribution(
                                "© OpenStreetMap",
                                URI("https://www.openstreetmap.org/about/")
                        )
                )
            )
        }

        /**
         * Depends on shared global state. PurchaseManager.instance must be set and must report a
         * tier, otherwise the elvis branch throws IllegalStateException. A null instance and a
         * null eliteTier both take that branch. Because recentBasemaps and findAvailable fall back
         * to this method, they throw in the same situation.
         */
        fun defaultBasemap(): MapBasemap {
            val eliteTier = PurchaseManager.instance?.eliteTier
                    ?: throw IllegalStateException("PurchaseManager must be initialized")

            // Relies on EliteTier's ordering. Legacy itself satisfies >=, so a Legacy holder gets
            // footpathTopo, and any tier ordered below Legacy gets mapboxOutdoors.
            return when {
                eliteTier >= EliteTier.Legacy -> footpathTopo()
                else -> mapboxOutdoors()
            }
        }

        /**
         * Rebuilds the layer list from stored keys, keeping their stored order and any duplicates.
         * Unknown keys are skipped silently. The result is never empty: when no key resolves, it
         * is a one-element list holding defaultBasemap(), which can throw as described there.
         * Example: a stored value of ["USGS","UNKNOWN","MBX_DARK"] gives [usgs(), mapboxDark()],
         * and a stored value of ["UNKNOWN"] gives [defaultBasemap()].
         */
        fun recentBasemaps(context: Context): List<MapBasemap> {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // When the preference is absent, the literal "[]" is parsed into a zero-length array,
            // so the loop adds nothing and the default fallback is used. Whatever writes this key
            // must store a JSON array of BasemapIdentifier.key strings.
            val recentBasemapsJson = preferences.getString("fph_recent_basemaps", "[]")

            val basemaps = arrayListOf<MapBasemap>()
            // Malformed JSON in the preference makes the JSONArray constructor throw
            // JSONException. It is not caught here, so it propagates to every caller, including
            // findAvailable.
            val recentBasemapIds = JSONArray(recentBasemapsJson)
            for (index in 0 until recentBasemapIds.length()) {
                // getString fails for an index holding JSON null, and that exception is also not
                // caught here.
                val basemapId = recentBasemapIds.getString(index)
                // A linear search over all constants for each stored entry. It matches on key, not
                // on the enum name, and gives null when nothing matches, so the let block below is
                // skipped.
                val basemapIdentifier = BasemapIdentifier.values().find { it.key == basemapId }

                basemapIdentifier?.let {
                    basemaps.add(forIdentifier(it))
                }
            }

            // No tier filtering happens here. A non-empty list is returned as stored even if it
            // contains layers above the current tier, and PurchaseManager is consulted only on the
            // fallback path.
            if (basemaps.isNotEmpty()) {
                return basemaps
            }

            return listOf(defaultBasemap())
        }

        /**
         * Scans the recent list from its end and returns the first layer whose tier is <= the
         * given one, so later entries win over earlier ones. Example: for recent [usgs() (Legacy),
         * mapboxStreets() (None)] with tier None, mapboxStreets is checked first, None <= None
         * holds, and mapboxStreets is returned. If nothing qualifies, defaultBasemap() is
         * returned. That choice comes from PurchaseManager's tier, not from the eliteTier
         * argument, so it can need a higher tier than the one passed.
         */
        fun findAvailable(eliteTier: EliteTier, context: Context): MapBasemap {
            val basemap = recentBasemaps(context).findLast { it.eliteTier <= eliteTier }

            return basemap ?: defaultBasemap()
        }

        /**
         * An exhaustive when over the enum with no else branch, so adding a BasemapIdentifier
         * constant without a matching branch stops compilation. Each call builds a fresh instance
         * through the matching factory, and the descriptor it returns always carries the
         * identifier it was asked for.
         */
        fun forIdentifier(basemapIdentifier: BasemapIdentifier): MapBasemap {
            return when (basemapIdentifier) {
                BasemapIdentifier.Usgs -> usgs()
                BasemapIdentifier.MapboxOutdoors -> mapboxOutdoors()
                BasemapIdentifier.SatelliteTopo -> satelliteTopo()
                BasemapIdentifier.SatelliteLive -> satelliteLive()
                BasemapIdentifier.SatelliteLiveCloudless -> satelliteLiveCloudless()
                BasemapIdentifier.SatelliteLiveFalseColor -> satelliteLiveFalseColor()
                BasemapIdentifier.NavigationDark -> navigationDark()
                BasemapIdentifier.OpenCycleMap -> openCycleMap()
                BasemapIdentifier.ThunderforestLandscape -> thunderforestLandscape()
                BasemapIdentifier.ThunderforestOutdoors -> thunderforestOutdoors()
                BasemapIdentifier.Satellite3d -> satellite3d()
                BasemapIdentifier.Empty -> empty()
                BasemapIdentifier.FootpathLight -> footpathLight()
                BasemapIdentifier.FootpathBasic -> footpathBasic()
                BasemapIdentifier.FootpathTopo -> footpathTopo()
                BasemapIdentifier.IgnFrance -> ignFrance()
                BasemapIdentifier.IgnSpain -> ignSpain()
                BasemapIdentifier.SwissTopo -> swissTopo()
                BasemapIdentifier.NzTopo -> nzTopo()
                BasemapIdentifier.BasemapAt -> basemapAt()
                BasemapIdentifier.NorwayTopo -> norwayTopo()
                BasemapIdentifier.FinlandTopo -> finlandTopo()
                BasemapIdentifier.SwedenTopo -> swedenTopo()
                BasemapIdentifier.DenmarkTopo -> denmarkTopo()
                BasemapIdentifier.JapanTopo -> japanTopo()
                BasemapIdentifier.NoaaNauticalRaster -> noaaNauticalRaster()
                BasemapIdentifier.MapboxDark -> mapboxDark()
                BasemapIdentifier.MapboxLight -> mapboxLight()
                BasemapIdentifier.MapboxStreets -> mapboxStreets()
                BasemapIdentifier.SatelliteStreets -> satelliteStreets()
                BasemapIdentifier.SatelliteNAIP -> satelliteNaip()
            }
        }
    }

    /**
     * Compares all ten constructor properties, so two factory calls for the same identifier are
     * equal even though they are different objects. coordinate relies on Point's equals, and
     * attribution relies on List equality, which compares elements one by one in order. This
     * method must stay in step with hashCode: a property added to one has to be added to the
     * other.
     */
    override fun equals(other: Any?): Boolean {
        // A fast path for the same reference, before the property-by-property checks.
        if (this === other) return true
        // Also rejects null, since null is not an instance of MapBasemap. After this check, other
        // is smart-cast, so its properties can be read directly.
        if (other !is MapBasemap) return false
        if (identifier != other.identifier) return false
        if (nameRes != other.nameRes) return false
        if (description != other.description) return false
        if (previewImage != other.previewImage) return false
        if (eliteTier != other.eliteTier) return false
        if (darkTheme != other.darkTheme) return false
        if (coordinate != other.coordinate) return false
        if (zoom != other.zoom) return false
        if (url != other.url) return false
        if (attribution != other.attribution) return false

        return true
    }

    /**
     * Folds every property that equals compares into one Int with the multiply-by-31 scheme: it
     * starts from identifier's hash, and each further property p adds result = 31 * result +
     * hash(p). Int overflow wraps silently, which is harmless for hashing.
     */
    override fun hashCode(): Int {
        var result = identifier.hashCode()
        // nameRes is already an Int, so it is added directly rather than through hashCode().
        result = 31 * result + nameRes
        // Nullable properties contribute 0 when null, so a null description and a null
        // previewImage hash the same way on every instance.
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (previewImage?.hashCode() ?: 0)
        result = 31 * result + eliteTier.hashCode()
        // A Boolean contributes 1 for true and 0 for false, which keeps the hash consistent with
        // the darkTheme comparison in equals.
        result = 31 * result + (if (darkTheme) 1 else 0)
        result = 31 * result + (coordinate?.hashCode() ?: 0)
        result = 31 * result + (zoom?.hashCode() ?: 0)
        result = 31 * result + url.hashCode()
        result = 31 * result + attribution.hashCode()
        return result
    }

    /**
     * Prints resource ids as raw integers, not resolved strings, and shows nameRes under the label
     * name. The output is for logging and debugging, and nothing in this file parses it back.
     */
    override fun toString(): String {
        return "MapBasemap(" +
                "identifier=$identifier, " +
                "name=$nameRes, " +
                "description=$description, " +
                "previewImage=$previewImage, " +
                "eliteTier=$eliteTier, " +
                "darkTheme=$darkTheme, " +
                "coordinate=$coordinate, " +
                "zoom=$zoom, " +
                "url=$url, " +
                "attribution=$attribution" +
                ")"
    }
}
