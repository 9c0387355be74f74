package com.pelnerix.footpath.routes

import com.pelnerix.footpath.directions.CueSheetViewModel
import com.pelnerix.footpath.directions.trip
import com.pelnerix.footpath.models.Trip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Builds the trip for the route and hands it to the cue sheet on the main thread.
internal class SetupCueSheetCoroutine(private val owner: RouteDetailsFragment, val viewModel: CueSheetViewModel) {
    suspend fun run(scope: CoroutineScope) {
        val route = owner.route
        // requireContext throws IllegalStateException if the fragment is detached, so run must
        // start while it is attached.
        val context = route.let {
            owner.requireContext()
        }
        // The saved trip is read on the caller's dispatcher, and only updateTrip moves to Main.
        val it: Trip? = route.trip(context)
        // run returns without waiting, and a scope already cancelled skips the update.
        scope.launch(Dispatchers.Main) {
            viewModel.updateTrip(it)
        }
    }
}
