/*
 * Lets Room store enums as their value strings and dates as epoch milliseconds, with each from/to
 * pair mirroring the other and passing null straight through.
 */
package com.pelnerix.footpath.database

import androidx.room.TypeConverter
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.RouteColor
import com.pelnerix.footpath.models.MemberRole
import com.pelnerix.footpath.models.RouteType
import com.pelnerix.footpath.models.TrackSortField
import java.util.Date

/** Room type converters for enums and dates. */
class TypeConverters {
    @TypeConverter
    fun fromActivityType(value: ActivityType?): String? {
        return value?.value
    }

    /**
     * Parsing is delegated to ActivityType.from, unlike the other enums, so the handling of
     * unknown strings depends on that function.
     */
    @TypeConverter
    fun toActivityType(value: String?): ActivityType? {
        return value?.let { ActivityType.from(it) }
    }

    @TypeConverter
    fun fromMemberRole(value: MemberRole?): String? {
        return value?.value
    }

    /**
     * Matches the first constant whose value equals the stored string; an unrecognized string
     * becomes null instead of throwing, and the same search is used for sort field, route color
     * and route type.
     */
    @TypeConverter
    fun toMemberRole(value: String?): MemberRole? {
        return value?.let { v -> MemberRole.values().firstOrNull { it.value == v } }
    }

    @TypeConverter
    fun fromTrackSortField(value: TrackSortField?): String? {
        return value?.value
    }

    @TypeConverter
    fun toTrackSortField(value: String?): TrackSortField? {
        return value?.let { v -> TrackSortField.values().firstOrNull { it.value == v } }
    }

    @TypeConverter
    fun fromRouteColor(value: RouteColor?): String? {
        return value?.value
    }

    @TypeConverter
    fun toRouteColor(value: String?): RouteColor? {
        return value?.let { v -> RouteColor.values().firstOrNull { it.value == v } }
    }

    /**
     * Example: Date(0) is stored as 0L and read back as Date(0), so a round trip keeps the exact
     * millisecond value.
     */
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun timestampToDate(timestamp: Long?): Date? {
        return timestamp?.let { Date(it) }
    }

    @TypeConverter
    fun fromRouteType(value: RouteType?): String? {
        return value?.value
    }

    @TypeConverter
    fun toRouteType(value: String?): RouteType? {
        return value?.let { v -> RouteType.values().firstOrNull { it.value == v } }
    }
}
