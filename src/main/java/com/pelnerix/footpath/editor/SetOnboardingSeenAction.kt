/*
 * Callback that sets isMagnetTapped in the given TutorialPrefs to true when invoked.
 */
package com.pelnerix.footpath.editor

import com.pelnerix.footpath.onboarding.TutorialPrefs

internal class SetOnboardingSeenAction(private val onboarding: TutorialPrefs) :
  () -> Unit {
  override fun invoke() {
    onboarding.isMagnetTapped = true
  }
}
