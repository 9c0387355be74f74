/*
 * Rebuilds the overlays screen's tier from the Bundle written by
 * ActionMapSettingsFragmentToMapOverlaysFragment. fromBundle returns EliteTier.None when the key
 * is absent and throws when the key holds null. A built instance therefore always holds a non-null
 * tier.
 */
package com.pelnerix.footpath.map_settings

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.pelnerix.footpath.models.EliteTier
import java.io.Serializable

class MapOverlaysFragmentArgs(
  val eliteTier: EliteTier = EliteTier.None
) : NavArgs {
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MapOverlaysFragmentArgs {
      // Points the Bundle at this class's loader, so app classes stored in it can be unmarshalled
      // before get is called.
      bundle.classLoader = MapOverlaysFragmentArgs::class.java.classLoader
      val __eliteTier : EliteTier?
      if (bundle.containsKey("eliteTier")) {
        if (Parcelable::class.java.isAssignableFrom(EliteTier::class.java) ||
            Serializable::class.java.isAssignableFrom(EliteTier::class.java)) {
          // A stored value of another type fails this cast with a ClassCastException.
          __eliteTier = bundle.get("eliteTier") as EliteTier?
          if (__eliteTier == null) {
            throw IllegalArgumentException("Argument \"eliteTier\" is marked as non-null but was passed a null value.")
          }
        } else {
          // Reached only when EliteTier is neither Parcelable nor Serializable, and then only if
          // the key is present.
          throw UnsupportedOperationException(EliteTier::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        // Matches the constructor default, so an empty Bundle and a no-argument constructor give
        // equal instances.
        __eliteTier = EliteTier.None
      }
      return MapOverlaysFragmentArgs(__eliteTier)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    other as MapOverlaysFragmentArgs

    if (this.eliteTier != other.eliteTier) return false

    return true
  }

  override fun hashCode(): Int {
    var result = 0
    result = 31 * result + eliteTier.hashCode()
    return result
  }

  override fun toString(): String = "MapOverlaysFragmentArgs(eliteTier=" + eliteTier + ")"
}
