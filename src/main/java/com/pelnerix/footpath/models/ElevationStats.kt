package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ElevationStats {
    /**
     * Each value starts at 0.0 and stays 0.0 when JSON omits it.
     */
    var maxElevation = 0.0
    var elevationGain = 0.0
    var minElevation = 0.0
    var elevationLoss = 0.0
    var averageElevation = 0.0

    companion object
}
