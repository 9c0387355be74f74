package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.api.responses.ProductResponse.CTA
import com.pelnerix.footpath.api.responses.ProductResponse.Subscription
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Reads and writes ProductResponse.Subscription. priceFormat, productId and title throw on
 * explicit null. The breakdown fields, cta, ctaTrial and highlight accept null.
 */
class ProductResponse_SubscriptionJsonAdapter(moshi: Moshi) : JsonAdapter<Subscription>() {
    /**
     * The order here must match the when branches in fromJson, because selectName returns the
     * position in this list.
     */
    private val options = JsonReader.Options.of(
        "breakdownPriceFormat",
        "breakdownQuantity",
        "cta",
        "ctaTrial",
        "highlight",
        "priceFormat",
        "productId",
        "title",
    )

    private val stringAdapter = moshi.adapter<String?>(
        String::class.java, emptySet(), "breakdownPriceFormat"
    )

    /**
     * javaObjectType requests the boxed Integer adapter, so a JSON null reads as null instead of
     * failing as a primitive int.
     */
    private val intAdapter = moshi.adapter<Int?>(
        Int::class.javaObjectType, emptySet(), "breakdownQuantity"
    )

    /**
     * cta and ctaTrial share this one CTA adapter.
     */
    private val ctaAdapter = moshi.adapter<CTA?>(
        CTA::class.java, emptySet(), "cta"
    )

    private val nonNullStringAdapter = moshi.adapter<String>(
        String::class.java, emptySet(), "priceFormat"
    )

    override fun toString(): String = "GeneratedJsonAdapter(ProductResponse.Subscription)"

    override fun fromJson(reader: JsonReader): Subscription {
        var breakdownPriceFormat: String? = null
        // An isXSet flag marks a key that appeared, so {"cta": null} clears the default cta while
        // {} leaves it in place.
        var isBreakdownPriceFormatSet = false
        var breakdownQuantity: Int? = null
        var isBreakdownQuantitySet = false
        var cta: CTA? = null
        var isCtaSet = false
        var ctaTrial: CTA? = null
        var isCtaTrialSet = false
        var highlight: String? = null
        var isHighlightSet = false
        var priceFormat: String? = null
        var productId: String? = null
        var title: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    breakdownPriceFormat = stringAdapter.fromJson(reader)
                    isBreakdownPriceFormatSet = true
                }

                1 -> {
                    breakdownQuantity = intAdapter.fromJson(reader)
                    isBreakdownQuantitySet = true
                }

                2 -> {
                    cta = ctaAdapter.fromJson(reader)
                    isCtaSet = true
                }

                3 -> {
                    ctaTrial = ctaAdapter.fromJson(reader)
                    isCtaTrialSet = true
                }

                4 -> {
                    highlight = stringAdapter.fromJson(reader)
                    isHighlightSet = true
                }

                // The null rule for these three fields is enforced by the ?: throw at each read.
                5 -> priceFormat =
                    nonNullStringAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "priceFormat", "priceFormat", reader
                    )

                6 -> productId =
                    nonNullStringAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "productId", "productId", reader
                    )

                7 -> title = nonNullStringAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "title", "title", reader
                )

                -1 -> {
                    // Unknown keys are skipped, so extra server fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Fields absent from the JSON keep the values Subscription() starts with.
        return Subscription().let {
            it.breakdownPriceFormat = if (isBreakdownPriceFormatSet) breakdownPriceFormat else it.breakdownPriceFormat
            it.breakdownQuantity = if (isBreakdownQuantitySet) breakdownQuantity else it.breakdownQuantity
            it.cta = if (isCtaSet) cta else it.cta
            it.ctaTrial = if (isCtaTrialSet) ctaTrial else it.ctaTrial
            it.highlight = if (isHighlightSet) highlight else it.highlight
            it.priceFormat = priceFormat ?: it.priceFormat
            it.productId = productId ?: it.productId
            it.title = title ?: it.title
            it
        }
    }

    override fun toJson(writer: JsonWriter, value: Subscription?) {
        // Writing null throws. Wrap with nullSafe() to allow it.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("breakdownPriceFormat")
        stringAdapter.toJson(writer, value.breakdownPriceFormat)
        writer.name("breakdownQuantity")
        intAdapter.toJson(writer, value.breakdownQuantity)
        writer.name("cta")
        ctaAdapter.toJson(writer, value.cta)
        writer.name("ctaTrial")
        ctaAdapter.toJson(writer, value.ctaTrial)
        writer.name("highlight")
        stringAdapter.toJson(writer, value.highlight)
        writer.name("priceFormat")
        nonNullStringAdapter.toJson(writer, value.priceFormat)
        writer.name("productId")
        nonNullStringAdapter.toJson(writer, value.productId)
        writer.name("title")
        nonNullStringAdapter.toJson(writer, value.title)
        writer.endObject()
    }
}
