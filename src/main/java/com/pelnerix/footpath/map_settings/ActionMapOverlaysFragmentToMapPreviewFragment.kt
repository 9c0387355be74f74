/*
 * Describes the navigation from the overlays screen to the map preview, using the same three
 * values as the basemaps route but a different action id. Its Bundle keys match the ones
 * MapPreviewFragmentArgs.fromBundle expects, so either route yields the same preview arguments.
 */
package com.pelnerix.footpath.map_settings

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.EliteTier
import java.io.Serializable

internal class ActionMapOverlaysFragmentToMapPreviewFragment(
  val basemapId: String?,
  val overlayId: String?,
  val eliteTier: EliteTier
) : NavDirections {
  override val actionId: Int = R.id.action_mapOverlaysFragment_to_mapPreviewFragment

  override val arguments: Bundle
    get() {
    val result = Bundle()
    result.putString("basemapId", this.basemapId)
    result.putString("overlayId", this.overlayId)
    // The tier is written as a Parcelable when it is one, and otherwise as a Serializable. If it
    // is neither, no eliteTier key is written and fromBundle falls back to EliteTier.None.
    if (Parcelable::class.java.isAssignableFrom(EliteTier::class.java)) {
      result.putParcelable("eliteTier", this.eliteTier as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(EliteTier::class.java)) {
      result.putSerializable("eliteTier", this.eliteTier as Serializable)
    }
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    other as ActionMapOverlaysFragmentToMapPreviewFragment

    if (this.basemapId != other.basemapId) return false
    if (this.overlayId != other.overlayId) return false
    if (this.eliteTier != other.eliteTier) return false

    return true
  }

  override fun hashCode(): Int {
    var result = 0
    // Each step multiplies by 31. For example, ids hashing to 1 and 2 with a tier hashing to 3
    // give (31*1+2)*31+3 = 1026.
    result = 31 * result + basemapId.hashCode()
    result = 31 * result + overlayId.hashCode()
    result = 31 * result + eliteTier.hashCode()
    return result
  }

  override fun toString(): String =
      "ActionMapOverlaysFragmentToMapPreviewFragment(basemapId=" + basemapId + ", overlayId=" +
      overlayId + ", eliteTier=" + eliteTier + ")"
}
