/*
 * Wraps a single Receipt under the JSON key receiptData.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReceiptPayload(
    val receiptData: Receipt
)
