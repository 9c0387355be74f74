/*
 * Rows of a route list: a route, an empty placeholder, or a section header.
 */
package com.pelnerix.footpath.routes

import com.pelnerix.footpath.models.ListRoute

sealed class RouteListItem {
    data class RouteItem(val route: ListRoute) : RouteListItem()
    class EmptyItem : RouteListItem()
    data class SectionHeader(val title: String) : RouteListItem()
}
