package com.pelnerix.footpath.editor

import com.pelnerix.footpath.utils.IndexedPoint
import kotlin.math.absoluteValue

// Orders points by how far their distance along the route lies from the target value
class DistanceComparator<T>(private val target: kotlin.jvm.internal.Ref.DoubleRef) : Comparator<T> {
  /**
   * Non-IndexedPoint elements throw ClassCastException; with target 5, distance 4 sorts before 7.
   */
  override fun compare(o1: T, o2: T) =
    ((o1 as IndexedPoint).distanceAlong - target.element).absoluteValue.compareTo(
      ((o2 as IndexedPoint).distanceAlong - target.element).absoluteValue)
}
