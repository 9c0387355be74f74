package com.pelnerix.footpath.database

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.DeviceMetadata
import com.pelnerix.footpath.models.Place
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.RouteType
import java.util.Date

/**
 * The `place` prefix yields columns such as placestreet and placecountry. The FTS table, its
 * triggers and the area search name these columns directly, so renaming Place fields or the prefix
 * breaks them.
 */
@Entity(tableName = "routes")
data class RouteEntity(
    @PrimaryKey val id: String,
    val title: String?,
    // Geometry
    val latitude: Double,
    val longitude: Double,
    val polyline: String?,
    val elevationPolyline: String?,
    // What kind of route this is
    val type: RouteType,
    val activity: ActivityType,
    // Other info
    val notes: String?,
    @Embedded(prefix = "place") val place: Place?,
    // Source info
    @Embedded val metadata: DeviceMetadata?,
    val userId: String?,

    // Timestamps
    val createdAt: Date,
    val updatedAt: Date,

    val deletedAt: Date?,
    val acceptedAt: Date?,
    val locallyModifiedAt: Date?,
) {
    /**
     * Converts this entity into a Route object used by the rest of the app.
     *
     * @return A Route with the same fields as this entity
     */
    fun toRoute(): Route {
        val route = Route()
        route.routeId = id
        route.name = title
        route.geometry.polyline = polyline
        route.geometry.elevationPolyline = elevationPolyline
        route.routeType = type
        route.activityType = activity
        route.description = notes
        // Room leaves an embedded object null when all its columns are null; callers get an empty
        // Place instead.
        route.place = place ?: Place()
        route.deviceMetadata = metadata ?: DeviceMetadata()
        route.userId = userId
        route.createdAt = createdAt
        route.updatedAt = updatedAt
        route.deletedAt = deletedAt
        route.acceptedAt = acceptedAt
        route.locallyModifiedAt = locallyModifiedAt
        // Every converted route is marked saved, whatever is stored.
        route.isSaved = true
        // These run only after every field is assigned, so they see the loaded values.
        route.classifyRoute()
        route.recomputeElevation()

        return route
    }

    override fun toString(): String =
        "DatabaseRoute(id=$id, title=$title, latitude=$latitude, longitude=$longitude, polyline=$polyline, elevationPolyline=$elevationPolyline, type=$type, activity=$activity, notes=$notes, place=$place, metadata=$metadata, userId=$userId, createdAt=$createdAt, updatedAt=$updatedAt, deletedAt=$deletedAt, acceptedAt=$acceptedAt, locallyModifiedAt=$locallyModifiedAt)"
}
