/*
 * Lists premium features, each with a string key; trackingKey returns that key except for features
 * that are grouped under a shared tracking key.
 */
package com.pelnerix.footpath.store

enum class PremiumFeature(private val key: String) {
    SaveRoutes("save-routes"),
    Lists("lists"),
    Syncing("syncing"),
    Export("export"),
    Edit("edit"),
    SaveToHealth("save-to-health"),
    Maps3d("3d-maps"),
    PremiumMaps("premium-maps"),
    PremiumOverlays("premium-overlays"),
    CueSheet("cue-sheets"),
    TurnByTurnNavigation("turn-by-turn-navigation"),
    OfflineMaps("offline-maps"),
    Analyze("analyze");

    val trackingKey: String
        get() {
            return when (this) {
                // Lists, Syncing and SaveRoutes share one key, so Syncing.trackingKey is
                // "organize", not "syncing".
                Lists, Syncing, SaveRoutes -> "organize"
                Maps3d, PremiumOverlays -> "premium-maps"
                else -> key
            }
        }
}
