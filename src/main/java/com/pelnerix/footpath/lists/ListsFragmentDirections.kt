/*
 * Builds the navigation directions for leaving the lists screen. One is a plain action to all
 * routes; the other goes to a single route list and carries the list as JSON plus an optional
 * location in its argument bundle. The outer constructor is private, so instances come only from
 * the companion factories.
 */
package com.pelnerix.footpath.lists

import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.pelnerix.footpath.R
import java.io.Serializable

class ListsFragmentDirections private constructor() {
    private data class ActionListsFragmentToRouteListFragment(
        val listJson: String,
        val location: Location? = null
    ) : NavDirections {
        override val actionId: Int =
            R.id.action_listsFragment_to_routeListFragment

        /**
         * @return A [Bundle] holding the list JSON and the location for this action.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("listJson", this.listJson)
            // Android's Location implements Parcelable, so the first branch is the one taken. A
            // null location is stored under the "location" key as a null parcelable.
            if (Parcelable::class.java.isAssignableFrom(Location::class.java)) {
                result.putParcelable("location", this.location as? Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(Location::class.java)) {
                result.putSerializable("location", this.location as? Serializable)
            }
            return result
        }
    }

    companion object {
        fun actionListsFragmentToAllRoutesFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_listsFragment_to_allRoutesFragment)

        fun actionListsFragmentToRouteListFragment(

            listJson: String,
            location: Location? = null
        ): NavDirections {
            return ActionListsFragmentToRouteListFragment(listJson, location)
        }
    }
}
