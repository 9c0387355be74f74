/*
 * Holds four optional banner texts, which Moshi reads and writes through BannerJsonAdapter.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Banner(
    val exit: String?,
    val prompt: String?,
    val title: String?,
    val subtitle: String?,
)
