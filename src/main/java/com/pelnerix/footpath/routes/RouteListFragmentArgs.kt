/*
 * Navigation arguments for the route list screen: a required list JSON string and an optional
 * Location. fromBundle throws IllegalArgumentException when listJson is missing or null, and
 * treats a missing location key as a null location.
 */
package com.pelnerix.footpath.routes

import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

data class RouteListFragmentArgs(
  val listJson: String,
  val location: Location?
) : NavArgs {
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): RouteListFragmentArgs {
      // The bundle needs the app's class loader to unmarshal the parcelled Location.
      bundle.classLoader = RouteListFragmentArgs::class.java.classLoader
      val __listJson : String?
      if (bundle.containsKey("listJson")) {
        __listJson = bundle.getString("listJson")
        if (__listJson == null) {
          throw IllegalArgumentException("Argument \"listJson\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"listJson\" is missing and does not have an android:defaultValue")
      }
      val __location : Location?
      if (bundle.containsKey("location")) {
        if (Parcelable::class.java.isAssignableFrom(Location::class.java) ||
            Serializable::class.java.isAssignableFrom(Location::class.java)) {
          // If the key is present but holds null, this gives a null location rather than an error,
          // unlike listJson.
          __location = bundle.get("location") as Location?
        } else {
          throw UnsupportedOperationException(Location::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __location = null
      }
      return RouteListFragmentArgs(__listJson, __location)
    }
  }
}
