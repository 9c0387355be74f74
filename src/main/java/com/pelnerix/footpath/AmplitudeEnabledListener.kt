/*
 * When the remote config fetch succeeds, Amplitude's opt-out is set to the inverse of
 * amplitude_enabled. A failed fetch changes nothing.
 */
package com.pelnerix.footpath

import com.amplitude.api.Amplitude
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

internal object AmplitudeEnabledListener : OnCompleteListener<Boolean> {
  override fun onComplete(task: Task<Boolean>) {
    if (task.isSuccessful) {
      Amplitude.getInstance().setOptOut(!FirebaseRemoteConfig.getInstance().getValue("amplitude_enabled").asBoolean())
    }
  }
}
