package com.pelnerix.footpath.routes

import com.pelnerix.footpath.utils.IndexedPoint
import kotlin.math.abs

// Orders points by how far their distance along the route lies from the target value.
class DistanceComparator<T>(private val target: kotlin.jvm.internal.Ref.DoubleRef) : Comparator<T> {
  override fun compare(o1: T, o2: T): Int {
    // Items must be IndexedPoint or the cast throws. With target.element at 100, points at 90 and 115
    // differ by 10 and 15, so 90 sorts first.
    return compareValues(
        abs((o1 as IndexedPoint).distanceAlong - target.element),
        abs((o2 as IndexedPoint).distanceAlong - target.element))
  }
}
