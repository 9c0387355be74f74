package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.EliteStatus
import com.squareup.moshi.JsonClass

/**
 * The store's answer to a receipt check: the elite status it grants.
 */
@JsonClass(generateAdapter = true)
data class VerifyResponse(
    val elite: EliteStatus
)
