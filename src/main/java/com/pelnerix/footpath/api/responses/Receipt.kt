/*
 * Pairs a package name with its purchase items for JSON parsing.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Receipt(
    val packageName: String,
    val items: List<PurchaseItem>
)
