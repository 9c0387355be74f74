/*
 * Immutable Elite subscription record with nullable product and date fields, required Boolean
 * flags and required id collections, read and written by its generated adapter.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import java.util.Date
import kotlin.collections.List

@JsonClass(generateAdapter = true)
data class EliteStatus(
    val productId: String?,
    val productTitle: String?,
    val eligibleForTrial: Boolean,
    val inTrialPeriod: Boolean,
    val joinedAt: Date?,
    val expiresAt: Date?,
    val autoRenews: Boolean,
    val renewalProductId: String?,
    val legacy: Boolean,
    val routeIds: Set<String>,
    val trackIds: Set<String>,
    val unactivatedPasses: List<String>
) {
    companion object
}
