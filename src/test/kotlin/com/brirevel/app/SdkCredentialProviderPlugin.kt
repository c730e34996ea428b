package com.brirevel.app

import android.content.Context
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowServiceManager

/**
 * Robolectric (SDK 34+) answers `getSystemService("credential")` with a framework CredentialManager
 * over an empty binder that never calls back, so androidx.credentials' framework path would wait
 * forever. Before each test the service is marked absent, as on a device without it; androidx.credentials
 * then takes the provider that the manifest names (the stand-in in stubs/google-credentials).
 */
class SdkCredentialProviderPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }
}
