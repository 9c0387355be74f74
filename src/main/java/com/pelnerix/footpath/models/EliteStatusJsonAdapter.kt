/*
 * Converts EliteStatus to and from JSON, using one delegate adapter per value type fetched from
 * the Moshi instance at construction. fromJson reads every property into a nullable local. After
 * the object closes, it checks that the seven non-nullable properties were present and only then
 * calls the constructor. The five String and Date properties may be absent or null. toJson writes
 * all twelve properties in declaration order through the same delegates.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date
import kotlin.collections.List

class EliteStatusJsonAdapter(moshi: Moshi) : JsonAdapter<EliteStatus>() {
    /**
     * Indices 0 to 11 follow this order, and the when branches in fromJson depend on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "productId",
        "productTitle",
        "eligibleForTrial",
        "inTrialPeriod",
        "joinedAt",
        "expiresAt",
        "autoRenews",
        "renewalProductId",
        "legacy",
        "routeIds",
        "trackIds",
        "unactivatedPasses"
    )

    /**
     * Shared by productId, productTitle and renewalProductId, so JSON null is accepted for all
     * three.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(
        String::class.java,
        emptySet(),
        "productId"
    )

    /**
     * Serves the four required flags: eligibleForTrial, inTrialPeriod, autoRenews and legacy.
     */
    private val booleanAdapter = moshi.adapter<Boolean>(
        Boolean::class.javaPrimitiveType!!,
        emptySet(),
        "eligibleForTrial"
    )

    /**
     * The Moshi instance passed in must be able to supply an adapter for Date, which both joinedAt
     * and expiresAt use.
     */
    private val nullableDateAdapter = moshi.adapter<Date?>(
        Date::class.java,
        emptySet(),
        "joinedAt"
    )

    /**
     * Reads both routeIds and trackIds; because the result is a Set, duplicate ids in a JSON array
     * collapse to one entry.
     */
    private val setOfStringAdapter = moshi.adapter<Set<String>>(
        Types.newParameterizedType(
            Set::class.java,
            String::class.java
        ),
        emptySet(),
        "routeIds"
    )

    /**
     * Unlike the id sets, unactivatedPasses keeps the array's order and any duplicates.
     */
    private val listOfStringAdapter = moshi.adapter<List<String>>(
        Types.newParameterizedType(
            List::class.java,
            String::class.java
        ),
        emptySet(),
        "unactivatedPasses"
    )

    override fun fromJson(reader: JsonReader): EliteStatus {
        // Null here means the property has not been seen yet, which is the signal the
        // required-property checks test after endObject.
        var productId: String? = null
        var productTitle: String? = null
        var eligibleForTrial: Boolean? = null
        var inTrialPeriod: Boolean? = null
        var joinedAt: Date? = null
        var expiresAt: Date? = null
        var autoRenews: Boolean? = null
        var renewalProductId: String? = null
        var legacy: Boolean? = null
        var routeIds: Set<String>? = null
        var trackIds: Set<String>? = null
        var unactivatedPasses: List<String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> productId = nullableStringAdapter.fromJson(reader)
                1 -> productTitle = nullableStringAdapter.fromJson(reader)
                // For a required property, an explicit JSON null fails at once with
                // unexpectedNull, while a missing key is caught later by missingProperty.
                2 -> eligibleForTrial = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eligibleForTrial", "eligibleForTrial", reader)
                3 -> inTrialPeriod = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("inTrialPeriod", "inTrialPeriod", reader)
                4 -> joinedAt = nullableDateAdapter.fromJson(reader)
                5 -> expiresAt = nullableDateAdapter.fromJson(reader)
                6 -> autoRenews = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("autoRenews", "autoRenews", reader)
                7 -> renewalProductId = nullableStringAdapter.fromJson(reader)
                8 -> legacy = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("legacy", "legacy", reader)
                9 -> routeIds = setOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("routeIds", "routeIds", reader)
                10 -> trackIds = setOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trackIds", "trackIds", reader)
                11 -> unactivatedPasses = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("unactivatedPasses", "unactivatedPasses", reader)
            }
        }
        reader.endObject()

        // The checks run in this order, so only the first absent property is reported. An object
        // with every flag and collection except "legacy" passes the loop and fails at the legacy
        // check, whereas a missing productId just stays null.
        if (eligibleForTrial == null)
            throw Util.missingProperty("eligibleForTrial", "eligibleForTrial", reader)
        if (inTrialPeriod == null)
            throw Util.missingProperty("inTrialPeriod", "inTrialPeriod", reader)
        if (autoRenews == null)
            throw Util.missingProperty("autoRenews", "autoRenews", reader)
        if (legacy == null)
            throw Util.missingProperty("legacy", "legacy", reader)
        if (routeIds == null)
            throw Util.missingProperty("routeIds", "routeIds", reader)
        if (trackIds == null)
            throw Util.missingProperty("trackIds", "trackIds", reader)
        if (unactivatedPasses == null)
            throw Util.missingProperty("unactivatedPasses", "unactivatedPasses", reader)

        // Nullable properties pass through as read, so an absent productId and an explicit null
        // both give null.
        return EliteStatus(
            productId,
            productTitle,
            eligibleForTrial!!,
            inTrialPeriod!!,
            joinedAt,
            expiresAt,
            autoRenews!!,
            renewalProductId,
            legacy,
            routeIds!!,
            trackIds!!,
            unactivatedPasses!!
        )
    }

    override fun toJson(writer: JsonWriter, status: EliteStatus?) {
        if (status == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        // Every name is written, nullable ones included; whether a null value actually appears in
        // the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("productId")
        nullableStringAdapter.toJson(writer, status.productId)
        writer.name("productTitle")
        nullableStringAdapter.toJson(writer, status.productTitle)
        writer.name("eligibleForTrial")
        booleanAdapter.toJson(writer, status.eligibleForTrial)
        writer.name("inTrialPeriod")
        booleanAdapter.toJson(writer, status.inTrialPeriod)
        writer.name("joinedAt")
        nullableDateAdapter.toJson(writer, status.joinedAt)
        writer.name("expiresAt")
        nullableDateAdapter.toJson(writer, status.expiresAt)
        writer.name("autoRenews")
        booleanAdapter.toJson(writer, status.autoRenews)
        writer.name("renewalProductId")
        nullableStringAdapter.toJson(writer, status.renewalProductId)
        writer.name("legacy")
        booleanAdapter.toJson(writer, status.legacy)
        writer.name("routeIds")
        setOfStringAdapter.toJson(writer, status.routeIds)
        writer.name("trackIds")
        setOfStringAdapter.toJson(writer, status.trackIds)
        writer.name("unactivatedPasses")
        listOfStringAdapter.toJson(writer, status.unactivatedPasses)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(EliteStatus)"
    }
}
