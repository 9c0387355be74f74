/*
 * Converts the Details object, whose five keys are all optional and nullable, into
 * ProductResponse.Details and back. cta and ctaTrial share one CTA adapter, and terms and
 * termsTrial share one String adapter, because each pair has the same type. For each key, fromJson
 * records both the decoded value and whether the key appeared, then copies only the keys that
 * appeared onto a new Details and leaves the rest at their null defaults. No key is required at
 * this level, though a nested CTA still fails if its title is missing or null.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ProductResponse_DetailsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ProductResponse.Details>() {
    /**
     * The names are sorted; their indexes 0 to 4 are the branches in fromJson, so cta and ctaTrial
     * both go through ctaAdapter but into different variables.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("cta", "ctaTrial", "planSelection", "terms", "termsTrial")
    private val ctaAdapter: JsonAdapter<ProductResponse.CTA> =
        moshi.adapter(ProductResponse.CTA::class.java, emptySet(), "cta")
    private val planSelectionAdapter: JsonAdapter<ProductResponse.PlanSelection> =
        moshi.adapter(ProductResponse.PlanSelection::class.java, emptySet(), "planSelection")
    /**
     * Used for both terms and termsTrial, even though it was requested with the name "terms".
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "terms")

    override fun fromJson(reader: JsonReader): ProductResponse.Details {
        reader.beginObject()
        var ctaValue: ProductResponse.CTA? = null
        // Each Set flag pairs with its value so that an explicit null and an absent key stay
        // distinct until the result is built.
        var ctaSet = false
        var ctaTrialValue: ProductResponse.CTA? = null
        var ctaTrialSet = false
        var planSelectionValue: ProductResponse.PlanSelection? = null
        var planSelectionSet = false
        var termsValue: String? = null
        var termsSet = false
        var termsTrialValue: String? = null
        var termsTrialSet = false
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // There is no null check here; the decoded value is stored as the adapter
                    // returns it.
                    ctaValue = ctaAdapter.fromJson(reader)
                    ctaSet = true
                }
                1 -> {
                    ctaTrialValue = ctaAdapter.fromJson(reader)
                    ctaTrialSet = true
                }
                2 -> {
                    planSelectionValue = planSelectionAdapter.fromJson(reader)
                    planSelectionSet = true
                }
                3 -> {
                    termsValue = stringAdapter.fromJson(reader)
                    termsSet = true
                }
                4 -> {
                    termsTrialValue = stringAdapter.fromJson(reader)
                    termsTrialSet = true
                }
                else -> {}
            }
        }
        reader.endObject()
        val result = ProductResponse.Details()
        // For example, JSON holding only {"terms":"x"} leaves ctaSet false, so cta keeps the null
        // it was constructed with.
        result.cta = if (ctaSet) ctaValue else result.cta
        result.ctaTrial = if (ctaTrialSet) ctaTrialValue else result.ctaTrial
        result.planSelection = if (planSelectionSet) planSelectionValue else result.planSelection
        result.terms = if (termsSet) termsValue else result.terms
        result.termsTrial = if (termsTrialSet) termsTrialValue else result.termsTrial
        return result
    }

    /**
     * All five keys are written in options order whatever their values; whether the null ones
     * appear in the output depends on the writer and the nested adapters.
     */
    override fun toJson(writer: JsonWriter, value: ProductResponse.Details?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("cta")
        ctaAdapter.toJson(writer, value.cta)
        writer.name("ctaTrial")
        ctaAdapter.toJson(writer, value.ctaTrial)
        writer.name("planSelection")
        planSelectionAdapter.toJson(writer, value.planSelection)
        writer.name("terms")
        stringAdapter.toJson(writer, value.terms)
        writer.name("termsTrial")
        stringAdapter.toJson(writer, value.termsTrial)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ProductResponse.Details)"
}
