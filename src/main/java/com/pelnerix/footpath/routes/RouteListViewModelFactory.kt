/*
 * Builds a RouteListViewModel from the list, optional location and application it was given,
 * whatever class is requested. The unchecked cast assumes callers only request RouteListViewModel.
 */
package com.pelnerix.footpath.routes

import android.app.Application
import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnerix.footpath.models.List

class RouteListViewModelFactory(
    private val application: Application,
    private val list: List,
    private val location: Location?
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return RouteListViewModel(list, location, application) as T
    }
}
