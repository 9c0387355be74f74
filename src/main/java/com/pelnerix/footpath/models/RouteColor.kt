/*
 * Named route colors that serialize under lowercase JSON names and map to Android color resources
 * for display.
 */
package com.pelnerix.footpath.models

import com.pelnerix.footpath.R
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class RouteColor(val value: String) {
    @Json(name = "red") Red("red"),
    @Json(name = "orange") Orange("orange"),
    @Json(name = "yellow") Yellow("yellow"),
    @Json(name = "green") Green("green"),
    @Json(name = "blue") Blue("blue"),
    @Json(name = "purple") Purple("purple"),
    @Json(name = "cyan") Cyan("cyan"),
    @Json(name = "magenta") Magenta("magenta"),
    @Json(name = "black") Black("black");

    /**
     * Maps each constant to its color resource, e.g. Cyan returns R.color.colorRouteCyan; the when
     * is exhaustive over the enum, so adding a constant without a branch fails to compile.
     */
    fun getColorResId(): Int {
        return when (this) {
            Red -> R.color.colorRouteRed
            Orange -> R.color.colorRouteOrange
            Yellow -> R.color.colorRouteYellow
            Green -> R.color.colorRouteGreen
            Blue -> R.color.colorRouteBlue
            Purple -> R.color.colorRoutePurple
            Cyan -> R.color.colorRouteCyan
            Magenta -> R.color.colorRouteMagenta
            Black -> R.color.colorRouteBlack
        }
    }

    companion object {}
}
