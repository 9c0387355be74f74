/*
 * JSON body holding an email and a password, both required and non-null.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnonymousRegistrationResponse(
    val email: String,
    val password: String
)
