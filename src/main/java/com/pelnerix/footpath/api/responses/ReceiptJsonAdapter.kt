/*
 * Reads and writes Receipt as a JSON object holding packageName and an items array. fromJson
 * gathers both fields in any key order into locals and hands items to Moshi's adapter for
 * PurchaseItem lists. It builds the Receipt only after the object ends. toJson writes packageName
 * then items.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ReceiptJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Receipt>() {
    private val options: JsonReader.Options = JsonReader.Options.of("packageName",
        "items")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "packageName")
    /**
     * Built from a List<PurchaseItem> parameterized type, so Moshi supplies a list adapter whose
     * elements use the adapter it resolves for PurchaseItem.
     */
    private val itemsAdapter: JsonAdapter<List<PurchaseItem>> =
            moshi.adapter<List<PurchaseItem>>(Types.newParameterizedType(List::class.java,
            PurchaseItem::class.java), emptySet(), "items")

    override fun fromJson(reader: JsonReader): Receipt {
        var result0: String? = null
        var result1: List<PurchaseItem>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    result0 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "packageName", "packageName", reader)
                }
                1 -> {
                    // A repeated key overwrites the earlier value. An explicit null throws at once
                    // rather than waiting for the missing-property check after the loop.
                    result1 = itemsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items",
                            "items", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName above is needed because selectName leaves an unmatched name
                    // unconsumed. This call then drops the whole value, nested arrays and objects
                    // included.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Receipt(
                result0 ?: throw Util.missingProperty("packageName", "packageName", reader),
                result1 ?: throw Util.missingProperty("items", "items", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Receipt?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("packageName")
        stringAdapter.toJson(writer, value.packageName)
        writer.name("items")
        itemsAdapter.toJson(writer, value.items)
        writer.endObject()
    }

    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("Receipt").append(')') }
}
