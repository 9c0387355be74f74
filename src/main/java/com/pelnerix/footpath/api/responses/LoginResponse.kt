/*
 * Holds a login result with two required strings: token and firebase.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponse(
    val token: String,
    val firebase: String,
)
