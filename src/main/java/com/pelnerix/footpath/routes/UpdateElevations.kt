/*
 * Fetches elevations for the route's coordinates and logs any error response. When points are
 * present, it stores them on the route and in pathPoints, then saves without forcing; loadingState
 * is true meanwhile.
 */
package com.pelnerix.footpath.routes

import com.pelnerix.footpath.api.ElevationService
import timber.log.Timber

suspend fun RouteDetailsViewModel.updateElevations() {
    loadingState.value = true
    val elevationService = ElevationService.getInstance()
    val response = elevationService.getElevations(route.coordinates)
    val points = response.value?.getPoints()

    val errorResponse = response.error
    if (errorResponse != null) {
        // Field errors are joined one message per line, falling back to the top-level error text.
        val errorMsg =
            errorResponse.errors?.entries?.joinToString("\n") { it.value.msg }
                ?: errorResponse.error

        Timber.e(
            "Route details elevations response not successful " +
                "[${errorResponse.code}]: $errorMsg"
        )
    }

    if (points != null) {
        route.screenPoints = points
        pathPoints.value = points

        saveRoute(forceSave = false)
    }
    loadingState.value = false
}
