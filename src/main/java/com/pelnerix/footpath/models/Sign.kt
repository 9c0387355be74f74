/*
 * Holds a sign's number, name and toward text, each of them nullable.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Sign(
    val number: String?,
    val name: String?,
    val toward: String?
)
