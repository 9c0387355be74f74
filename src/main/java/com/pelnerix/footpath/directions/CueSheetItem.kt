/*
 * Holds one cue sheet entry: its kind, distance and elapsed duration, plus optional icon, texts,
 * metadata and a selection flag. Equality and hashing cover every property. Most of these
 * properties are vars, so changing one after the item goes into a hash-based collection changes
 * its hash code.
 */
package com.pelnerix.footpath.directions

import android.graphics.Bitmap

class CueSheetItem(
  var type: CueSheetItemType,
  val distance: Double,
  val elapsedDuration: Double,
  var icon: Bitmap? = null,
  var title: String? = null,
  var subtitle: String? = null,
  var metadata: Any? = null,
  var isSelected: Boolean = false,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CueSheetItem) return false
    if (type != other.type) return false
    // Double.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
    // how Double.hashCode behaves.
    if (distance.compareTo(other.distance) != 0) return false
    if (elapsedDuration.compareTo(other.elapsedDuration) != 0) return false
    if (icon != other.icon) return false
    if (title != other.title) return false
    if (subtitle != other.subtitle) return false
    if (metadata != other.metadata) return false
    if (isSelected != other.isSelected) return false
    return true
  }

  override fun hashCode(): Int {
    var result = type.hashCode()
    result = 31 * result + distance.hashCode()
    result = 31 * result + elapsedDuration.hashCode()
    // The nullable hashCode extension gives 0 for a null icon, and the same holds for title,
    // subtitle and metadata below.
    result = 31 * result + icon.hashCode()
    result = 31 * result + title.hashCode()
    result = 31 * result + subtitle.hashCode()
    result = 31 * result + metadata.hashCode()
    result = 31 * result + (if (isSelected) 1 else 0)
    return result
  }

  override fun toString(): String {
    return "CueSheetItem(type=$type, distance=$distance, elapsedDuration=$elapsedDuration, icon=$icon, title=$title, subtitle=$subtitle, metadata=$metadata, isSelected=$isSelected)"
  }
}
