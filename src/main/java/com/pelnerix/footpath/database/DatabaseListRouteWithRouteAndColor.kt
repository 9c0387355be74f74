/*
 * Joins a list route row with its route and optional color into one model.
 */
package com.pelnerix.footpath.database

import com.pelnerix.footpath.models.ListRoute

data class DatabaseListRouteWithRouteAndColor(
        val listRoute: DatabaseListRoute,

        val route: RouteEntity,

        val color: DatabaseListColor?
) {
    fun toListRoute(): ListRoute {
        return listRoute.toListRoute().also {
            // A null color sets the model's color to null.
            it.color = color?.toListColor()
            it.route = route.toRoute()
        }
    }
}
