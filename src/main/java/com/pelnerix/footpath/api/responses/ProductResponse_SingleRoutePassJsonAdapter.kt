package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.api.responses.ProductResponse.SingleRoutePass
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Reads and writes ProductResponse.SingleRoutePass. productId and title throw on explicit null but
 * keep their defaults when absent. The other five fields accept null.
 */
class ProductResponse_SingleRoutePassJsonAdapter(moshi: Moshi) : JsonAdapter<SingleRoutePass>() {
    /**
     * selectName returns the index in this list, and the when branches in fromJson match on it, so
     * both must stay in the same order.
     */
    private val options = JsonReader.Options.of(
        "details",
        "productId",
        "promoCode",
        "promoSubtitle",
        "promoText",
        "promoTitle",
        "title",
    )

    private val stringAdapter = moshi.adapter<String>(
        String::class.java, emptySet(), "details"
    )

    private val productIdAdapter = moshi.adapter<String>(
        String::class.java, emptySet(), "productId"
    )

    override fun toString(): String = "GeneratedJsonAdapter(ProductResponse.SingleRoutePass)"

    override fun fromJson(reader: JsonReader): SingleRoutePass {
        var details: String? = null
        // Set flags let an explicit null overwrite the default. Without them, null would look the
        // same as a missing key.
        var isDetailsSet = false
        var productId: String? = null
        var promoCode: String? = null
        var isPromoCodeSet = false
        var promoSubtitle: String? = null
        var isPromoSubtitleSet = false
        var promoText: String? = null
        var isPromoTextSet = false
        var promoTitle: String? = null
        var isPromoTitleSet = false
        var title: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    details = stringAdapter.fromJson(reader)
                    isDetailsSet = true
                }

                1 -> productId =
                    productIdAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "productId", "productId", reader
                    )

                2 -> {
                    promoCode = stringAdapter.fromJson(reader)
                    isPromoCodeSet = true
                }

                3 -> {
                    promoSubtitle = stringAdapter.fromJson(reader)
                    isPromoSubtitleSet = true
                }

                4 -> {
                    promoText = stringAdapter.fromJson(reader)
                    isPromoTextSet = true
                }

                5 -> {
                    promoTitle = stringAdapter.fromJson(reader)
                    isPromoTitleSet = true
                }

                // title is read with productIdAdapter. Both are String adapters, so the only extra
                // check is the null throw.
                6 -> title = productIdAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "title", "title", reader
                )

                -1 -> {
                    // Unrecognized keys are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Fields absent from the JSON keep the values SingleRoutePass() starts with. A repeated
        // key ends with the last value read.
        return SingleRoutePass().let {
            it.details = if (isDetailsSet) details else it.details
            it.productId = productId ?: it.productId
            it.promoCode = if (isPromoCodeSet) promoCode else it.promoCode
            it.promoSubtitle = if (isPromoSubtitleSet) promoSubtitle else it.promoSubtitle
            it.promoText = if (isPromoTextSet) promoText else it.promoText
            it.promoTitle = if (isPromoTitleSet) promoTitle else it.promoTitle
            it.title = title ?: it.title
            it
        }
    }

    override fun toJson(writer: JsonWriter, value: SingleRoutePass?) {
        // Writing null throws. Use nullSafe() for nullable writes.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("details")
        stringAdapter.toJson(writer, value.details)
        writer.name("productId")
        productIdAdapter.toJson(writer, value.productId)
        writer.name("promoCode")
        stringAdapter.toJson(writer, value.promoCode)
        writer.name("promoSubtitle")
        stringAdapter.toJson(writer, value.promoSubtitle)
        writer.name("promoText")
        stringAdapter.toJson(writer, value.promoText)
        writer.name("promoTitle")
        stringAdapter.toJson(writer, value.promoTitle)
        writer.name("title")
        productIdAdapter.toJson(writer, value.title)
        writer.endObject()
    }
}
