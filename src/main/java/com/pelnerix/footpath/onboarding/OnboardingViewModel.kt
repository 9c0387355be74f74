/*
 * Shares two one-shot events among its users: completion and the chosen ActivityType, each exposed
 * only as read-only LiveData.
 */
package com.pelnerix.footpath.onboarding

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.ui.OneShotValue

class OnboardingViewModel : ViewModel() {
    private val _completeEvent = MutableLiveData<OneShotValue<Boolean>>()
    private val _activityTypeEvent = MutableLiveData<OneShotValue<ActivityType>>()

    fun getCompleteEvent(): LiveData<OneShotValue<Boolean>> {
        return _completeEvent
    }

    fun getActivityTypeEvent(): LiveData<OneShotValue<ActivityType>> {
        return _activityTypeEvent
    }

    /**
     * Sets value directly, so this and selectActivityType must be called on the main thread.
     */
    fun markComplete() {
        _completeEvent.value = OneShotValue(true)
    }

    fun selectActivityType(item: ActivityType) {
        _activityTypeEvent.value = OneShotValue(item)
    }
}
