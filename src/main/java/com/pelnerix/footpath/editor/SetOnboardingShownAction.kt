/*
 * Callback that sets isTraceTapped in the given TutorialPrefs to true when invoked.
 */
package com.pelnerix.footpath.editor

import com.pelnerix.footpath.onboarding.TutorialPrefs

internal class SetOnboardingShownAction(private val onboarding: TutorialPrefs) :
  () -> Unit {
  override fun invoke() {
    onboarding.isTraceTapped = true
  }
}
