/*
 * Callback that sets isSaveRouteTapped in the given TutorialPrefs to true when invoked.
 */
package com.pelnerix.footpath.editor

import com.pelnerix.footpath.onboarding.TutorialPrefs

internal class SetOnboardingFlagAction(private val onboarding: TutorialPrefs) :
  () -> Unit {
  override fun invoke() {
    onboarding.isSaveRouteTapped = true
  }
}
