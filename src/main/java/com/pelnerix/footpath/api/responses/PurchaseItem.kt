/*
 * Holds a purchase's sku and token; Moshi generates its JSON adapter.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PurchaseItem(
    val sku: String,
    val token: String,
)
