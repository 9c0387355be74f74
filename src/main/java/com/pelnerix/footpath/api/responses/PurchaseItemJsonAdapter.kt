/*
 * Converts PurchaseItem to and from a JSON object holding the string fields sku and token.
 * fromJson reads both in any key order into locals, skips unknown keys, and builds the item only
 * after the object closes. toJson writes sku then token through the same string adapter.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PurchaseItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PurchaseItem>() {
    /**
     * selectName returns each name's index here, 0 for sku and 1 for token, and the when branches
     * rely on that order.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("sku", "token")
    /**
     * Looked up once with the field name sku, yet it also reads and writes token.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "sku")

    override fun fromJson(reader: JsonReader): PurchaseItem {
        var sku: String? = null
        var token: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> sku = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sku", "sku",
                        reader)
                1 -> token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token",
                        "token", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"sku":"a"} leaves token null, so missingProperty for token is thrown here.
        return PurchaseItem(
                sku ?: throw Util.missingProperty("sku", "sku", reader),
                token ?: throw Util.missingProperty("token", "token", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: PurchaseItem?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sku")
        stringAdapter.toJson(writer, value.sku)
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.endObject()
    }

    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("PurchaseItem").append(')') }
}
