/*
 * Converts a PlanSelection to and from a JSON object of eight string keys. fromJson reads the keys
 * in any order into locals and, after endObject, copies them onto a fresh PlanSelection. title is
 * checked twice: once for an explicit null while reading and once for absence when copying. toJson
 * writes every key in the order of options, sending title through the non-null adapter and the
 * other seven through the nullable one.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.api.responses.ProductResponse.PlanSelection
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Reads and writes ProductResponse.PlanSelection. title is required and throws on null; every
 * other field accepts JSON null.
 */
class ProductResponse_PlanSelectionJsonAdapter(moshi: Moshi) : JsonAdapter<PlanSelection>() {
    /**
     * selectName returns the position in this list, and the when branches in fromJson depend on
     * that exact order.
     */
    private val options = JsonReader.Options.of(
        "title",
        "subtitle",
        "price",
        "monthlyPrice",
        "yearlyPrice",
        "trialPrice",
        "savings",
        "disclaimer",
    )

    /**
     * Used only for title, in both fromJson and toJson.
     */
    private val stringAdapter = moshi.adapter<String>(
        String::class.java, emptySet(), "title"
    )

    /**
     * Shared by all seven optional fields, whose branches store whatever this returns, null
     * included.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(
        String::class.java, emptySet(), "subtitle"
    )

    override fun toString(): String = "GeneratedJsonAdapter(ProductResponse.PlanSelection)"

    override fun fromJson(reader: JsonReader): PlanSelection {
        var title: String? = null
        var subtitle: String? = null
        // Each optional field pairs its value with a flag, because a local left null cannot show
        // whether the key was absent or held JSON null.
        var isSubtitleSet = false
        var price: String? = null
        var isPriceSet = false
        var monthlyPrice: String? = null
        var isMonthlyPriceSet = false
        var yearlyPrice: String? = null
        var isYearlyPriceSet = false
        var trialPrice: String? = null
        var isTrialPriceSet = false
        var savings: String? = null
        var isSavingsSet = false
        var disclaimer: String? = null
        var isDisclaimerSet = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A title key that never appears is not caught here; only the check after
                // endObject sees it.
                0 -> title = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull("title", "title", reader)

                1 -> {
                    subtitle = nullableStringAdapter.fromJson(reader)
                    isSubtitleSet = true
                }

                2 -> {
                    price = nullableStringAdapter.fromJson(reader)
                    isPriceSet = true
                }

                3 -> {
                    monthlyPrice = nullableStringAdapter.fromJson(reader)
                    isMonthlyPriceSet = true
                }

                4 -> {
                    yearlyPrice = nullableStringAdapter.fromJson(reader)
                    isYearlyPriceSet = true
                }

                5 -> {
                    trialPrice = nullableStringAdapter.fromJson(reader)
                    isTrialPriceSet = true
                }

                6 -> {
                    savings = nullableStringAdapter.fromJson(reader)
                    isSavingsSet = true
                }

                7 -> {
                    disclaimer = nullableStringAdapter.fromJson(reader)
                    isDisclaimerSet = true
                }

                -1 -> {
                    // Unknown keys and their values, objects and arrays included, are skipped, so
                    // keys this adapter does not know do not break the read.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Building on a default instance lets optional fields the JSON left out keep their
        // defaults, while a missing required field throws.
        return PlanSelection().let {
            // Example: {"price":"9.99"} throws missingProperty here.
            // {"title":"Pro","subtitle":null} sets title to Pro and subtitle to null whatever its
            // default was, while price and the other five keep the values from PlanSelection(). A
            // repeated key keeps its last value.
            it.title = title ?: throw missingProperty("title", "title", reader)
            it.subtitle = if (isSubtitleSet) subtitle else it.subtitle
            it.price = if (isPriceSet) price else it.price
            it.monthlyPrice = if (isMonthlyPriceSet) monthlyPrice else it.monthlyPrice
            it.yearlyPrice = if (isYearlyPriceSet) yearlyPrice else it.yearlyPrice
            it.trialPrice = if (isTrialPriceSet) trialPrice else it.trialPrice
            it.savings = if (isSavingsSet) savings else it.savings
            it.disclaimer = if (isDisclaimerSet) disclaimer else it.disclaimer
            it
        }
    }

    override fun toJson(writer: JsonWriter, value: PlanSelection?) {
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        // Keys are written in the same order as options, title first and disclaimer last.
        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("subtitle")
        nullableStringAdapter.toJson(writer, value.subtitle)
        writer.name("price")
        nullableStringAdapter.toJson(writer, value.price)
        writer.name("monthlyPrice")
        nullableStringAdapter.toJson(writer, value.monthlyPrice)
        writer.name("yearlyPrice")
        nullableStringAdapter.toJson(writer, value.yearlyPrice)
        writer.name("trialPrice")
        nullableStringAdapter.toJson(writer, value.trialPrice)
        writer.name("savings")
        nullableStringAdapter.toJson(writer, value.savings)
        writer.name("disclaimer")
        nullableStringAdapter.toJson(writer, value.disclaimer)
        writer.endObject()
    }
}
