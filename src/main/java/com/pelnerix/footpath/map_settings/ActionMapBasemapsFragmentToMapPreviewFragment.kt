/*
 * Describes the navigation from the basemaps screen to the map preview. It carries two nullable
 * map ids and a tier. The arguments getter packs them into a Bundle under the keys that
 * MapPreviewFragmentArgs.fromBundle reads back. equals and hashCode compare all three values.
 */
package com.pelnerix.footpath.map_settings

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.EliteTier
import java.io.Serializable

internal class ActionMapBasemapsFragmentToMapPreviewFragment(
  val basemapId: String?,
  val overlayId: String?,
  val eliteTier: EliteTier
) : NavDirections {
  override val actionId: Int = R.id.action_mapBasemapsFragment_to_mapPreviewFragment

  override val arguments: Bundle
    get() {
    val result = Bundle()
    // putString with a null id still stores the key, so fromBundle's containsKey check passes and
    // the preview gets null instead of throwing.
    result.putString("basemapId", this.basemapId)
    result.putString("overlayId", this.overlayId)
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

    other as ActionMapBasemapsFragmentToMapPreviewFragment

    if (this.basemapId != other.basemapId) return false
    if (this.overlayId != other.overlayId) return false
    if (this.eliteTier != other.eliteTier) return false

    return true
  }

  override fun hashCode(): Int {
    var result = 0
    // A null id hashes to 0 here, so with both ids null the result is just eliteTier.hashCode().
    result = 31 * result + basemapId.hashCode()
    result = 31 * result + overlayId.hashCode()
    result = 31 * result + eliteTier.hashCode()
    return result
  }

  override fun toString(): String =
      "ActionMapBasemapsFragmentToMapPreviewFragment(basemapId=" + basemapId + ", overlayId=" +
      overlayId + ", eliteTier=" + eliteTier + ")"
}
