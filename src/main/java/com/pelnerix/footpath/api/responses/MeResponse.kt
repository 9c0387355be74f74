/*
 * Holds account data with a required id and EliteStatus, while the name, email and username fields
 * may be null.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.EliteStatus
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MeResponse(
    val id: Int,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val username: String?,
    val elite: EliteStatus,
)
