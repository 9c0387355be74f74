/*
 * Keeps one page's OnboardingInfo across configuration changes of its fragment.
 */
package com.pelnerix.footpath.onboarding

import androidx.lifecycle.ViewModel
import com.pelnerix.footpath.onboarding.OnboardingActivity.OnboardingInfo

class OnboardingInfoViewModel : ViewModel() {
    var info: OnboardingInfo? = null
}
