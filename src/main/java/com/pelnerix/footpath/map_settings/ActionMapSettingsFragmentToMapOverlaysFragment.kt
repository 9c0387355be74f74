/*
 * Describes the navigation from the map settings screen to the overlays screen with a single tier
 * argument. MapOverlaysFragmentArgs.fromBundle reads the "eliteTier" key written here, so the key
 * string must stay identical in both places.
 */
package com.pelnerix.footpath.map_settings

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.EliteTier
import java.io.Serializable

internal class ActionMapSettingsFragmentToMapOverlaysFragment(
  val eliteTier: EliteTier = EliteTier.None
) : NavDirections {
  override val actionId: Int = R.id.action_mapSettingsFragment_to_mapOverlaysFragment

  override val arguments: Bundle
    get() {
    // A new Bundle is built on every read of arguments, so changes made to a returned Bundle never
    // reach this object.
    val result = Bundle()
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

    other as ActionMapSettingsFragmentToMapOverlaysFragment

    // Equality rests on the tier alone, matching hashCode, which hashes only the tier.
    if (this.eliteTier != other.eliteTier) return false

    return true
  }

  override fun hashCode(): Int {
    var result = 0
    result = 31 * result + eliteTier.hashCode()
    return result
  }

  override fun toString(): String =
      "ActionMapSettingsFragmentToMapOverlaysFragment(eliteTier=" + eliteTier + ")"
}
