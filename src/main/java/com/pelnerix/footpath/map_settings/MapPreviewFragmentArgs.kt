/*
 * Rebuilds the map preview's arguments from the Bundle written by either route into the preview.
 * The two ids are required keys but may hold null. The tier key is optional but may not hold null.
 * fromBundle checks the keys in order, so the first problem found decides which exception is
 * thrown.
 */
package com.pelnerix.footpath.map_settings

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.pelnerix.footpath.models.EliteTier
import java.io.Serializable

class MapPreviewFragmentArgs(
  val basemapId: String?,
  val overlayId: String?,
  val eliteTier: EliteTier
) : NavArgs {
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MapPreviewFragmentArgs {
      bundle.classLoader = MapPreviewFragmentArgs::class.java.classLoader
      val __basemapId : String?
      if (bundle.containsKey("basemapId")) {
        __basemapId = bundle.getString("basemapId")
      } else {
        // Checked before overlayId, so a Bundle missing both keys reports basemapId.
        throw IllegalArgumentException("Required argument \"basemapId\" is missing and does not have an android:defaultValue")
      }
      val __overlayId : String?
      if (bundle.containsKey("overlayId")) {
        __overlayId = bundle.getString("overlayId")
      } else {
        throw IllegalArgumentException("Required argument \"overlayId\" is missing and does not have an android:defaultValue")
      }
      val __eliteTier : EliteTier?
      if (bundle.containsKey("eliteTier")) {
        // The type check runs only when the key exists; an absent key skips it and takes the
        // default below.
        if (Parcelable::class.java.isAssignableFrom(EliteTier::class.java) ||
            Serializable::class.java.isAssignableFrom(EliteTier::class.java)) {
          // A value of a type other than EliteTier fails this cast with a ClassCastException.
          __eliteTier = bundle.get("eliteTier") as EliteTier?
          if (__eliteTier == null) {
            throw IllegalArgumentException("Argument \"eliteTier\" is marked as non-null but was passed a null value.")
          }
        } else {
          throw UnsupportedOperationException(EliteTier::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        // Unlike the ids, a missing tier is not an error.
        __eliteTier = EliteTier.None
      }
      return MapPreviewFragmentArgs(__basemapId, __overlayId, __eliteTier)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    other as MapPreviewFragmentArgs

    if (this.basemapId != other.basemapId) return false
    if (this.overlayId != other.overlayId) return false
    if (this.eliteTier != other.eliteTier) return false

    return true
  }

  override fun hashCode(): Int {
    var result = 0
    // Null ids contribute 0, consistent with equals treating two null ids as equal.
    result = 31 * result + basemapId.hashCode()
    result = 31 * result + overlayId.hashCode()
    result = 31 * result + eliteTier.hashCode()
    return result
  }

  override fun toString(): String =
      "MapPreviewFragmentArgs(basemapId=" + basemapId + ", overlayId=" + overlayId + ", eliteTier=" +
      eliteTier + ")"
}
