package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import java.util.UUID
import kotlin.collections.List

/**
 * Represents a single maneuver of a route.
 * <p>
 * Each maneuver holds the instruction and banner that describe its action,
 * together with information about its shape.
 */
@JsonClass(generateAdapter = true)
class Maneuver {
    /**
     * Timestamp of the maneuver.
     */
    var timestamp: Double = 0.0

    /**
     * Maneuver name if any.
     */
    var name: String? = null

    /**
     * Maneuver type
     */
    lateinit var maneuverType: String

    /**
     * Maneuver modifier
     */
    lateinit var maneuverModifier: String

    /**
     * Maneuver instruction
     */
    lateinit var instruction: String

    /**
     * The primary banner to show.
     */
    lateinit var banner: Banner

    /**
     * Weight of the maneuver.
     */
    var weight: Float = 0f

    /**
     * Contains information about the maneuver shape.
     */
    lateinit var shape: Shape

    /**
     * The Shape adapter requires every field of this class except distanceThreshold, which may be
     * null or absent in JSON.
     */
    @JsonClass(generateAdapter = true)
    data class Shape(
        /**
         * The beginning shape index.
         */
        val beginShapeIndex: Int,
        /**
         * The ending shape index.
         */
        val endShapeIndex: Int,
        /**
         * The beginning heading.
         */
        val beginHeading: Float,
        /**
         * The ending heading.
         */
        val endHeading: Float,
        /**
         * The turn angle of the maneuver.
         */
        val turnAngle: Float,
        /**
         * The distance threshold, if any.
         */
        val distanceThreshold: Double?
    )

    /**
     * Used for maneuver signs.
     */
    var sign: Sign? = null

    /**
     * Roundabout details, if any.
     */
    var roundabout: Roundabout? = null

    /**
     * Each new instance gets a fresh random id. The adapter keeps it when the JSON has no "id", so
     * such a maneuver gets a different id on each load.
     */
    var id: String = UUID.randomUUID().toString()

    /**
     * Stays empty when the JSON has no "intersections" key. An explicit null there is rejected.
     */
    var intersections: List<CrossStreet> = emptyList()
}
