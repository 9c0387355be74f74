package com.pelnerix.footpath.models

/** Travel mode used for routing. */
enum class TravelMode(val value: String) {
    None("none"),
    Pedestrian("pedestrian"),
    Cycling("cycling"),
    Driving("driving");

    companion object {}
}
