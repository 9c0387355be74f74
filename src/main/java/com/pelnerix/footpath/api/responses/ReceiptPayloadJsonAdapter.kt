/*
 * Reads and writes ReceiptPayload as a JSON object with one required key, receiptData, whose value
 * is parsed by Moshi's adapter for Receipt. fromJson ignores other keys and builds the payload
 * once the object closes. toJson writes receiptData alone.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ReceiptPayloadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ReceiptPayload>() {
    /**
     * selectName returns 0 only for receiptData; every other name yields -1 and is skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("receiptData")
    private val receiptDataAdapter: JsonAdapter<Receipt> = moshi.adapter(Receipt::class.java,
        emptySet(), "receiptData")

    override fun fromJson(reader: JsonReader): ReceiptPayload {
        var result0: Receipt? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    result0 = receiptDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "receiptData", "receiptData", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"other":1} ends with result0 still null, so missingProperty throws here.
        // {"receiptData":null} has already thrown unexpectedNull inside the loop.
        return ReceiptPayload(
                result0 ?: throw Util.missingProperty("receiptData", "receiptData", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ReceiptPayload?) {
        // Null is refused rather than written; callers needing a nullable payload wrap this
        // adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("receiptData")
        receiptDataAdapter.toJson(writer, value.receiptData)
        writer.endObject()
    }

    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("ReceiptPayload").append(')') }
}
