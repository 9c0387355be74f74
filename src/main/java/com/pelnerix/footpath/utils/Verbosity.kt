/*
 * Enum of three verbosity levels; ordinals follow the declaration order.
 */
package com.pelnerix.footpath.utils

enum class Verbosity {
  NONE,
  SHORT,
  LONG
}
