/*
 * Reads and writes ErrorResponse as a JSON object with the keys code, error and errors, handing
 * each value to an adapter fetched from Moshi at construction. fromJson gathers fields into locals
 * in any key order and skips unknown keys. It then builds the object through a reflected synthetic
 * constructor that takes a bitmask saying which parameter defaults to apply. That constructor is
 * looked up on first use and cached in constructorRef. toJson writes all three keys in a fixed
 * order.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ErrorResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ErrorResponse>() {
    /**
     * selectName returns the index in this list: code is 0, error 1 and errors 2, and an unmatched
     * name gives -1. Reordering these names would misroute the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "error", "errors")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "code")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "error")

    private val nullableMapOfStringErrorReasonAdapter: JsonAdapter<Map<String, ErrorReason>?> =
        moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                ErrorReason::class.java,
            ),
            emptySet(),
            "errors",
        )

    override fun toString(): String = "GeneratedJsonAdapter(ErrorResponse)"

    override fun fromJson(reader: JsonReader): ErrorResponse {
        var code: Int? = null
        var error: String? = null
        var errors: Map<String, ErrorReason>? = null
        // All bits set means every defaultable parameter takes its default. Only bit 2 (0x4, the
        // third parameter, errors) is ever cleared, giving -1 and inv(4) = ...11111011. An absent
        // errors key therefore gets the declared null default, and a present one keeps the parsed
        // value, even an explicit null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for code throws here. A code that is absent is only
                // reported after the loop, when the object is built.
                0 ->
                    code =
                        intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "code",
                            "code",
                            reader,
                        )
                1 ->
                    error =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "error",
                            "error",
                            reader,
                        )
                2 -> {
                    errors = nullableMapOfStringErrorReasonAdapter.fromJson(reader)
                    // A cleared bit tells the synthetic constructor not to apply that parameter's default
                    mask0 = mask0 and 0x00000004.inv()
                }
                -1 -> {
                    // Both the unknown name and its whole value, nested or not, are consumed so
                    // the loop stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The signature is the three properties, the int mask and the default-constructor marker.
        // Storing the result means later calls skip the reflective lookup.
        val localConstructor: Constructor<ErrorResponse> =
            this
                .constructorRef ?: ErrorResponse::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                String::class.java,
                Map::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also {
                this.constructorRef = it
            }
        // A missing code or error throws only now, after endObject. The trailing null fills the
        // marker slot.
        return localConstructor.newInstance(
            code ?: throw Util.missingProperty("code", "code", reader),
            error ?: throw Util.missingProperty("error", "error", reader),
            errors,
            mask0,
            null,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: ErrorResponse?,
    ) {
        // Only non-null values are accepted. A null must go through a nullSafe wrapper.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        intAdapter.toJson(writer, value.code)
        writer.name("error")
        stringAdapter.toJson(writer, value.error)
        writer.name("errors")
        nullableMapOfStringErrorReasonAdapter.toJson(writer, value.errors)
        writer.endObject()
    }

    /**
     * Volatile makes a constructor cached by one thread visible to fromJson on other threads.
     */
    @Volatile
    private var constructorRef: Constructor<ErrorResponse>? = null
}
