package com.brirevel.app

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.Executors

/** What the device gives the account and sync code: a key store, WorkManager, and the server. */
object AccountTestDevice {
    fun prepare(context: Context, server: BackendStandIn) {
        AccountKeyStoreStandIn.install()
        // The manifest's start-up provider does not run under Robolectric.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        }
        server.pointAppAt(context)
    }
}
