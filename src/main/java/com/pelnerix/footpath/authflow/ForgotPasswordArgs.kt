/*
 * Navigation argument of the forgot-password screen, read back from a Bundle.
 */
package com.pelnerix.footpath.authflow

import android.os.Bundle
import androidx.navigation.NavArgs

data class ForgotPasswordArgs(
    val email: String?,
) : NavArgs {

    override fun toString(): String = "ForgotPasswordFragmentArgs(email=$email)"

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ForgotPasswordArgs {
            // Sets the class loader before reading; the "email" key must exist or
            // IllegalArgumentException is thrown, though its value may still be null.
            bundle.classLoader = ForgotPasswordArgs::class.java.classLoader
            val email: String?
            email = if (bundle.containsKey("email")) {
                bundle.getString("email")
            } else throw IllegalArgumentException("Required argument \"email\" is missing and does not have an android:defaultValue")
            return ForgotPasswordArgs(email)
        }
    }
}
