/*
 * Holds the save-route dialog's four values as navigation arguments and turns them into a Bundle
 * and back using fixed keys. toBundle stores the activity as Parcelable or Serializable, depending
 * on which one ActivityType implements, and fromBundle reads it back from the same key.
 * placeholderTitle, itemTitle and activity must all be present as keys, while a missing
 * showDiscardButton becomes false.
 */
package com.pelnerix.footpath.routes

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.pelnerix.footpath.models.ActivityType
import java.io.Serializable

data class SaveRouteFragmentArgs(
    val placeholderTitle: String?,
    val itemTitle: String?,
    val activity: ActivityType,
    val showDiscardButton: Boolean
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // putString stores null titles as well, so the key still exists and passes the containsKey
        // check in fromBundle.
        result.putString("placeholderTitle", this.placeholderTitle)
        result.putString("itemTitle", this.itemTitle)
        // The check looks at the class, not the value, so if ActivityType implements neither
        // interface every call throws.
        if (Parcelable::class.java.isAssignableFrom(ActivityType::class.java)) {
            result.putParcelable("activity", this.activity as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(ActivityType::class.java)) {
            result.putSerializable("activity", this.activity as Serializable)
        } else {
            throw UnsupportedOperationException(ActivityType::class.java
                .name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putBoolean("showDiscardButton", this.showDiscardButton)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SaveRouteFragmentArgs {
            // The class loader is set so that the stored activity value can be rebuilt using the
            // app's classes.
            bundle.classLoader = SaveRouteFragmentArgs::class.java.classLoader
            val __placeholderTitle : String?
            if (bundle.containsKey("placeholderTitle")) {
                // A key that is present with a null value gives null here, which is allowed
                // because both titles are nullable.
                __placeholderTitle = bundle.getString("placeholderTitle")
            } else {
                throw IllegalArgumentException("Required argument \"placeholderTitle\" is missing and does not have an android:defaultValue")
            }
            val __itemTitle : String?
            if (bundle.containsKey("itemTitle")) {
                __itemTitle = bundle.getString("itemTitle")
            } else {
                throw IllegalArgumentException("Required argument \"itemTitle\" is missing and does not have an android:defaultValue")
            }
            val __activity : ActivityType?
            if (bundle.containsKey("activity")) {
                if (Parcelable::class.java.isAssignableFrom(ActivityType::class.java) ||
                    Serializable::class.java.isAssignableFrom(ActivityType::class.java)) {
                    // get returns whatever was stored under the key, and the cast throws
                    // ClassCastException if that value is some other type.
                    __activity = bundle.get("activity") as ActivityType?
                } else {
                    throw UnsupportedOperationException(ActivityType::class.java
                        .name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected, because activity is non-null.
                if (__activity == null) {
                    throw IllegalArgumentException("Argument \"activity\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"activity\" is missing and does not have an android:defaultValue")
            }
            val __showDiscardButton : Boolean
            if (bundle.containsKey("showDiscardButton")) {
                __showDiscardButton = bundle.getBoolean("showDiscardButton")
            } else {
                // Unlike the other three keys, a missing key here does not throw and falls back to
                // false.
                __showDiscardButton = false
            }
            return SaveRouteFragmentArgs(__placeholderTitle, __itemTitle, __activity,
                    __showDiscardButton)
        }
    }
}
