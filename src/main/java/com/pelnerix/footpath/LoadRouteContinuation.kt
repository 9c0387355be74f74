/*
 * Loads a route by id into the ObjectRef's element, where the caller reads it once this suspend
 * call returns.
 */
package com.pelnerix.footpath

import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.models.Route
import kotlin.jvm.internal.Ref

internal suspend fun loadRoute(route: Ref.ObjectRef<Route?>, routeId: String) {
  val repo = RouteRepository.getInstance() ?: throw IllegalStateException("RouteRepository must be initialized")
  route.element = repo.getRoute(routeId)
}
