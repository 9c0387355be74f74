package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.api.responses.ProductResponse.PlanSelection
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Reads and writes ProductResponse.PlanSelection. Every field but title accepts JSON null. title
 * throws on null but keeps its default when absent.
 */
class ProductResponse_PlanSelectionJsonAdapter(moshi: Moshi) : JsonAdapter<PlanSelection>() {
    /**
     * selectName returns the position in this list, and the when branches in fromJson depend on
     * that exact order. A new name needs a matching index below.
     */
    private val options = JsonReader.Options.of(
        "discount",
        "singleRouteSubtitle",
        "singleRouteSubtitleTrial",
        "singleRouteTitle",
        "singleRouteTitleTrial",
        "subtitle",
        "subtitleTrial",
        "title",
    )

    private val stringAdapter = moshi.adapter<String>(
        String::class.java, emptySet(), "discount"
    )

    private val titleAdapter = moshi.adapter<String>(
        String::class.java, emptySet(), "title"
    )

    override fun toString(): String = "GeneratedJsonAdapter(ProductResponse.PlanSelection)"

    override fun fromJson(reader: JsonReader): PlanSelection {
        var discount: String? = null
        // Each isXSet flag records that the key appeared, so an explicit null replaces the default
        // while an absent key leaves it alone. For example, {"discount": null} gives discount =
        // null, while {} keeps PlanSelection().discount.
        var isDiscountSet = false
        var singleRouteSubtitle: String? = null
        var isSingleRouteSubtitleSet = false
        var singleRouteSubtitleTrial: String? = null
        var isSingleRouteSubtitleTrialSet = false
        var singleRouteTitle: String? = null
        var isSingleRouteTitleSet = false
        var singleRouteTitleTrial: String? = null
        var isSingleRouteTitleTrialSet = false
        var subtitle: String? = null
        var isSubtitleSet = false
        var subtitleTrial: String? = null
        var isSubtitleTrialSet = false
        var title: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    discount = stringAdapter.fromJson(reader)
                    isDiscountSet = true
                }

                1 -> {
                    singleRouteSubtitle = stringAdapter.fromJson(reader)
                    isSingleRouteSubtitleSet = true
                }

                2 -> {
                    singleRouteSubtitleTrial = stringAdapter.fromJson(reader)
                    isSingleRouteSubtitleTrialSet = true
                }

                3 -> {
                    singleRouteTitle = stringAdapter.fromJson(reader)
                    isSingleRouteTitleSet = true
                }

                4 -> {
                    singleRouteTitleTrial = stringAdapter.fromJson(reader)
                    isSingleRouteTitleTrialSet = true
                }

                5 -> {
                    subtitle = stringAdapter.fromJson(reader)
                    isSubtitleSet = true
                }

                6 -> {
                    subtitleTrial = stringAdapter.fromJson(reader)
                    isSubtitleTrialSet = true
                }

                // Only title rejects null here. unexpectedNull reports the JSON path taken from
                // reader.
                7 -> title = titleAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "title", "title", reader
                    )

                -1 -> {
                    // Unknown keys are dropped along with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Building on a default instance lets fields the JSON left out keep their defaults.
        return PlanSelection().let {
            it.discount = if (isDiscountSet) discount else it.discount
            it.singleRouteSubtitle = if (isSingleRouteSubtitleSet) singleRouteSubtitle else it.singleRouteSubtitle
            it.singleRouteSubtitleTrial =
                if (isSingleRouteSubtitleTrialSet) singleRouteSubtitleTrial else it.singleRouteSubtitleTrial
            it.singleRouteTitle = if (isSingleRouteTitleSet) singleRouteTitle else it.singleRouteTitle
            it.singleRouteTitleTrial =
                if (isSingleRouteTitleTrialSet) singleRouteTitleTrial else it.singleRouteTitleTrial
            it.subtitle = if (isSubtitleSet) subtitle else it.subtitle
            it.subtitleTrial = if (isSubtitleTrialSet) subtitleTrial else it.subtitleTrial
            it.title = title ?: it.title
            it
        }
    }

    override fun toJson(writer: JsonWriter, value: PlanSelection?) {
        // Writing null throws. Wrap this adapter with nullSafe() to allow it.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        // All eight keys are written every time. Whether null fields appear depends on the
        // writer's serializeNulls setting.
        writer.beginObject()
        writer.name("discount")
        stringAdapter.toJson(writer, value.discount)
        writer.name("singleRouteSubtitle")
        stringAdapter.toJson(writer, value.singleRouteSubtitle)
        writer.name("singleRouteSubtitleTrial")
        stringAdapter.toJson(writer, value.singleRouteSubtitleTrial)
        writer.name("singleRouteTitle")
        stringAdapter.toJson(writer, value.singleRouteTitle)
        writer.name("singleRouteTitleTrial")
        stringAdapter.toJson(writer, value.singleRouteTitleTrial)
        writer.name("subtitle")
        stringAdapter.toJson(writer, value.subtitle)
        writer.name("subtitleTrial")
        stringAdapter.toJson(writer, value.subtitleTrial)
        writer.name("title")
        titleAdapter.toJson(writer, value.title)
        writer.endObject()
    }
}
