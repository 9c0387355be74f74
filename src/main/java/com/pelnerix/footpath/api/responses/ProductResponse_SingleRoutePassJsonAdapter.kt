/*
 * Converts a SingleRoutePass to and from a JSON object with seven string keys. Reading fills
 * locals in any key order, skipping unknown keys, then copies them onto a default SingleRoutePass.
 * productId and title must be present and non-null, while the five optional keys are copied only
 * when they appeared. Writing emits all seven keys in the same order as options.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.api.responses.ProductResponse.SingleRoutePass
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Reads and writes ProductResponse.SingleRoutePass. productId and title are required and throw on
 * null; the rest accept JSON null.
 */
class ProductResponse_SingleRoutePassJsonAdapter(moshi: Moshi) : JsonAdapter<SingleRoutePass>() {
    /**
     * selectName returns the position in this list, and the when branches in fromJson depend on
     * that exact order.
     */
    private val options = JsonReader.Options.of(
        "productId",
        "title",
        "cta",
        "price",
        "terms",
        "trialPrice",
        "trialTerms",
    )

    /**
     * Shared by productId and title, the two required fields, in both reading and writing.
     */
    private val stringAdapter = moshi.adapter<String>(
        String::class.java, emptySet(), "productId"
    )

    /**
     * Shared by cta, price, terms, trialPrice and trialTerms, whose JSON nulls are kept as null.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(
        String::class.java, emptySet(), "cta"
    )

    override fun toString(): String = "GeneratedJsonAdapter(ProductResponse.SingleRoutePass)"

    override fun fromJson(reader: JsonReader): SingleRoutePass {
        var productId: String? = null
        var title: String? = null
        var cta: String? = null
        // The is...Set flags let a JSON null that is present replace a default, which a null check
        // on the local alone could not do.
        var isCtaSet = false
        var price: String? = null
        var isPriceSet = false
        var terms: String? = null
        var isTermsSet = false
        var trialPrice: String? = null
        var isTrialPriceSet = false
        var trialTerms: String? = null
        var isTrialTermsSet = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for productId or title fails here with unexpectedNull; an
                // absent key fails later, in the copy step.
                0 -> productId = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull("productId", "productId", reader)

                1 -> title = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull("title", "title", reader)

                2 -> {
                    cta = nullableStringAdapter.fromJson(reader)
                    isCtaSet = true
                }

                3 -> {
                    price = nullableStringAdapter.fromJson(reader)
                    isPriceSet = true
                }

                4 -> {
                    terms = nullableStringAdapter.fromJson(reader)
                    isTermsSet = true
                }

                5 -> {
                    trialPrice = nullableStringAdapter.fromJson(reader)
                    isTrialPriceSet = true
                }

                6 -> {
                    trialTerms = nullableStringAdapter.fromJson(reader)
                    isTrialTermsSet = true
                }

                -1 -> {
                    // Unrecognised names give -1; the name and its full value are skipped, and the
                    // loop moves on to the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Building on a default instance lets optional fields the JSON left out keep their
        // defaults, while a missing required field throws.
        return SingleRoutePass().let {
            // productId is checked before title, so JSON missing both reports productId. Example:
            // {"productId":"p1","title":"T","trialPrice":null} gives trialPrice null and leaves
            // cta, price, terms and trialTerms at their defaults.
            it.productId = productId ?: throw missingProperty("productId", "productId", reader)
            it.title = title ?: throw missingProperty("title", "title", reader)
            it.cta = if (isCtaSet) cta else it.cta
            it.price = if (isPriceSet) price else it.price
            it.terms = if (isTermsSet) terms else it.terms
            it.trialPrice = if (isTrialPriceSet) trialPrice else it.trialPrice
            it.trialTerms = if (isTrialTermsSet) trialTerms else it.trialTerms
            it
        }
    }

    override fun toJson(writer: JsonWriter, value: SingleRoutePass?) {
        // A null value is rejected before beginObject, so this call never leaves a half-written
        // object in the writer.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("productId")
        stringAdapter.toJson(writer, value.productId)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("cta")
        nullableStringAdapter.toJson(writer, value.cta)
        writer.name("price")
        nullableStringAdapter.toJson(writer, value.price)
        writer.name("terms")
        nullableStringAdapter.toJson(writer, value.terms)
        writer.name("trialPrice")
        nullableStringAdapter.toJson(writer, value.trialPrice)
        writer.name("trialTerms")
        nullableStringAdapter.toJson(writer, value.trialTerms)
        writer.endObject()
    }
}
