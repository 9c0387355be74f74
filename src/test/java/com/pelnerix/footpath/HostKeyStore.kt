package com.pelnerix.footpath

import com.pelnerix.stubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's keystore: Robolectric, the Android host here, installs the AndroidKeyStore stand-in
 * before it creates the Application, for each test and for the start (StartExample).
 */
class HostKeyStore : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() = AndroidKeyStoreStandIn.install()
}
