/*
 * Holds one climb: its distance span, grade and elevation bounds.
 */
package com.pelnerix.footpath.utils

data class Climb(
  val startDistance: Float,
  val endDistance: Float,
  val grade: Float,
  val minElevation: Float,
  val maxElevation: Float
)
