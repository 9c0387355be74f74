/*
 * Holds the elite tier passed to the basemaps page and rebuilds it from a navigation Bundle.
 * fromBundle uses EliteTier.None when the key is missing, throws IllegalArgumentException when the
 * key holds null, and throws UnsupportedOperationException if EliteTier is neither Parcelable nor
 * Serializable.
 */
package com.pelnerix.footpath.map_settings

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.pelnerix.footpath.models.EliteTier
import java.io.Serializable

data class MapBasemapsFragmentArgs(val eliteTier: EliteTier = EliteTier.None) :
  NavArgs {

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MapBasemapsFragmentArgs {
      // Points the bundle at this app's class loader so that reading the stored value can resolve
      // the EliteTier class.
      bundle.classLoader = MapBasemapsFragmentArgs::class.java.classLoader
      val _eliteTier: EliteTier
      if (bundle.containsKey("eliteTier")) {
        if (!Parcelable::class.java.isAssignableFrom(EliteTier::class.java) &&
          !Serializable::class.java.isAssignableFrom(EliteTier::class.java)
        ) {
          throw UnsupportedOperationException(
            "${EliteTier::class.java.name} must implement Parcelable or Serializable " +
              "or must be an Enum."
          )
        }
        // A key that is present but holds null fails here; only a missing key falls back to None.
        _eliteTier =
          bundle.get("eliteTier") as EliteTier?
            ?: throw IllegalArgumentException(
              "Argument \"eliteTier\" is marked as non-null but was passed a null value."
            )
      } else {
        _eliteTier = EliteTier.None
      }
      return MapBasemapsFragmentArgs(
        _eliteTier
      )
    }
  }
}
