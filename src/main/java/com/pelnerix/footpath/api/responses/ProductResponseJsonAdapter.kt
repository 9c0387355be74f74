/*
 * Reads and writes the top-level ProductResponse object, handing each of its four keys to an
 * adapter Moshi supplies for that nested type or list. fromJson scans keys into local variables,
 * then creates a ProductResponse with its no-argument constructor and assigns each property, so
 * the lateinit fields decide which keys are required. details, features and subscriptions must be
 * present and non-null, while singleRoutePass may be absent or null. toJson writes the four keys
 * in the same alphabetical order as the options table.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ProductResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ProductResponse>() {
    /**
     * The index order must match the branches in fromJson: 0 details, 1 features, 2
     * singleRoutePass, 3 subscriptions.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("details", "features", "singleRoutePass", "subscriptions")
    private val detailsAdapter: JsonAdapter<ProductResponse.Details> =
        moshi.adapter(ProductResponse.Details::class.java, emptySet(), "details")
    /**
     * List<Feature> is built as a parameterized Type so that Moshi returns a list adapter whose
     * elements decode as Feature.
     */
    private val featuresAdapter: JsonAdapter<List<ProductResponse.Feature>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, ProductResponse.Feature::class.java),
            emptySet(),
            "features",
        )
    private val singleRoutePassAdapter: JsonAdapter<ProductResponse.SingleRoutePass> =
        moshi.adapter(ProductResponse.SingleRoutePass::class.java, emptySet(), "singleRoutePass")
    private val subscriptionsAdapter: JsonAdapter<List<ProductResponse.Subscription>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, ProductResponse.Subscription::class.java),
            emptySet(),
            "subscriptions",
        )

    override fun fromJson(reader: JsonReader): ProductResponse {
        reader.beginObject()
        var detailsValue: ProductResponse.Details? = null
        var featuresValue: List<ProductResponse.Feature>? = null
        var singleRoutePassValue: ProductResponse.SingleRoutePass? = null
        // Records whether the key appeared at all, because singleRoutePassValue alone cannot tell
        // an explicit null from an absent key.
        var singleRoutePassSet = false
        var subscriptionsValue: List<ProductResponse.Subscription>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for details is rejected at once; only a missing key reaches the
                    // lateinit fallback below.
                    detailsValue = detailsAdapter.fromJson(reader)
                    if (detailsValue == null) {
                        throw Util.unexpectedNull("details", "details", reader)
                    }
                }
                1 -> {
                    featuresValue = featuresAdapter.fromJson(reader)
                    if (featuresValue == null) {
                        throw Util.unexpectedNull("features", "features", reader)
                    }
                }
                2 -> {
                    // A null here is accepted and stored as it is.
                    singleRoutePassValue = singleRoutePassAdapter.fromJson(reader)
                    singleRoutePassSet = true
                }
                3 -> {
                    subscriptionsValue = subscriptionsAdapter.fromJson(reader)
                    if (subscriptionsValue == null) {
                        throw Util.unexpectedNull("subscriptions", "subscriptions", reader)
                    }
                }
                else -> {}
            }
        }
        reader.endObject()
        val result = ProductResponse()
        // Absent fields fall back to the lateinit property, which throws if it was never set
        result.details = detailsValue ?: result.details
        // With no features key, reading result.features throws
        // UninitializedPropertyAccessException, not a Moshi error that names the JSON path.
        result.features = featuresValue ?: result.features
        // When the key is absent this keeps the initial null, so singleRoutePass ends as null both
        // when it is missing and when it is explicitly null.
        result.singleRoutePass = if (singleRoutePassSet) singleRoutePassValue else result.singleRoutePass
        result.subscriptions = subscriptionsValue ?: result.subscriptions
        return result
    }

    /**
     * details, features and subscriptions are lateinit, so writing an instance whose fields were
     * never set throws partway through, after the object and a key name have been opened.
     */
    override fun toJson(writer: JsonWriter, value: ProductResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("details")
        detailsAdapter.toJson(writer, value.details)
        writer.name("features")
        featuresAdapter.toJson(writer, value.features)
        writer.name("singleRoutePass")
        singleRoutePassAdapter.toJson(writer, value.singleRoutePass)
        writer.name("subscriptions")
        subscriptionsAdapter.toJson(writer, value.subscriptions)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ProductResponse)"
}
