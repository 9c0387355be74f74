/*
 * Converts a Subscription to and from JSON that mixes string, integer and nested CTA values.
 * fromJson reads keys in any order, hands savingsPercent to an Integer adapter and cta and
 * trialCta to the adapter Moshi supplies for CTA, then copies the results onto a default
 * Subscription. Three keys are required and five are optional, and each optional key carries a
 * flag so that a JSON null which is present is kept. toJson writes all eight keys in the order of
 * options.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.api.responses.ProductResponse.CTA
import com.pelnerix.footpath.api.responses.ProductResponse.Subscription
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Reads and writes ProductResponse.Subscription. productId, title and priceFormat are required
 * and throw on null. badge, savingsPercent, note, cta and trialCta accept null.
 */
class ProductResponse_SubscriptionJsonAdapter(moshi: Moshi) : JsonAdapter<Subscription>() {
    /**
     * selectName returns the position in this list, and the when branches in fromJson depend on
     * that exact order.
     */
    private val options = JsonReader.Options.of(
        "productId",
        "title",
        "priceFormat",
        "badge",
        "savingsPercent",
        "note",
        "cta",
        "trialCta",
    )

    /**
     * Shared by productId, title and priceFormat, the three keys that may not be null.
     */
    private val stringAdapter = moshi.adapter<String>(
        String::class.java, emptySet(), "productId"
    )

    private val nullableStringAdapter = moshi.adapter<String?>(
        String::class.java, emptySet(), "badge"
    )

    /**
     * Requested as the boxed Integer type so the result fits the Int? local and field.
     */
    private val intAdapter = moshi.adapter<Int?>(
        Int::class.javaObjectType, emptySet(), "savingsPercent"
    )

    /**
     * One adapter serves both cta and trialCta, so both are read and written the same way.
     */
    private val ctaAdapter = moshi.adapter<CTA?>(
        CTA::class.java, emptySet(), "cta"
    )

    override fun toString(): String = "GeneratedJsonAdapter(ProductResponse.Subscription)"

    override fun fromJson(reader: JsonReader): Subscription {
        var productId: String? = null
        var title: String? = null
        var priceFormat: String? = null
        var badge: String? = null
        var isBadgeSet = false
        var savingsPercent: Int? = null
        var isSavingsPercentSet = false
        var note: String? = null
        var isNoteSet = false
        var cta: CTA? = null
        var isCtaSet = false
        var trialCta: CTA? = null
        var isTrialCtaSet = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null on a required key throws at once; a key that never appears is
                // detected only after endObject.
                0 -> productId = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull("productId", "productId", reader)

                1 -> title = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull("title", "title", reader)

                2 -> priceFormat = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull("priceFormat", "priceFormat", reader)

                3 -> {
                    badge = nullableStringAdapter.fromJson(reader)
                    isBadgeSet = true
                }

                4 -> {
                    // A number such as 20 is stored as 20; a value the Integer adapter cannot read
                    // as an int fails the whole read.
                    savingsPercent = intAdapter.fromJson(reader)
                    isSavingsPercentSet = true
                }

                5 -> {
                    note = nullableStringAdapter.fromJson(reader)
                    isNoteSet = true
                }

                6 -> {
                    // The CTA adapter consumes the whole nested cta object here, so the loop
                    // resumes at the next key of the outer object.
                    cta = ctaAdapter.fromJson(reader)
                    isCtaSet = true
                }

                7 -> {
                    trialCta = ctaAdapter.fromJson(reader)
                    isTrialCtaSet = true
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Building on a default instance lets optional fields the JSON left out keep their
        // defaults, while a missing required field throws.
        return Subscription().let {
            // Required fields are checked in order, productId, then title, then priceFormat, and
            // the first one missing is reported. Example:
            // {"productId":"m","title":"Monthly","priceFormat":"x","badge":null} sets badge to
            // null and leaves savingsPercent, note, cta and trialCta as Subscription() made them.
            it.productId = productId ?: throw missingProperty("productId", "productId", reader)
            it.title = title ?: throw missingProperty("title", "title", reader)
            it.priceFormat = priceFormat ?: throw missingProperty("priceFormat", "priceFormat", reader)
            it.badge = if (isBadgeSet) badge else it.badge
            it.savingsPercent = if (isSavingsPercentSet) savingsPercent else it.savingsPercent
            it.note = if (isNoteSet) note else it.note
            it.cta = if (isCtaSet) cta else it.cta
            it.trialCta = if (isTrialCtaSet) trialCta else it.trialCta
            it
        }
    }

    override fun toJson(writer: JsonWriter, value: Subscription?) {
        // Rejecting null before beginObject means no partial object is written for a null value.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("productId")
        stringAdapter.toJson(writer, value.productId)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("priceFormat")
        stringAdapter.toJson(writer, value.priceFormat)
        writer.name("badge")
        nullableStringAdapter.toJson(writer, value.badge)
        writer.name("savingsPercent")
        intAdapter.toJson(writer, value.savingsPercent)
        writer.name("note")
        nullableStringAdapter.toJson(writer, value.note)
        writer.name("cta")
        ctaAdapter.toJson(writer, value.cta)
        writer.name("trialCta")
        ctaAdapter.toJson(writer, value.trialCta)
        writer.endObject()
    }
}
