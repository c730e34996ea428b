package com.brirevel.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the root tests (and the host) need from the device: WorkManager, a network, and MainActivity. */
object RootDevice {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The device side the manifest and the phone would give: WorkManager started and an internet connection. */
    fun prepare(server: BackendStandIn? = null, welcomed: Boolean = true) {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        // A live family connection left running by an earlier test in this JVM belongs to another app process.
        FamilyRealtimeSync.stop()
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        }
        AccountKeyStoreStandIn.install()
        server?.pointAppAt(app)
        if (welcomed) app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("welcome_shown", true).commit()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // NetworkMonitor registers once per process; each Robolectric test has a new ConnectivityManager.
        NetworkMonitor::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(NetworkMonitor, false)
        // Likewise the menu-usage tracker's last recorded menu belongs to a fresh process.
        MenuUsageTracker::class.java.getDeclaredField("lastMenuKey").apply { isAccessible = true }.set(MenuUsageTracker, "")
    }

    /** Starts MainActivity and lets the splash finish. */
    fun launch(compose: ComposeTestRule, intent: Intent? = null): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
        return controller
    }
}

/** Products already stored on the device for the signed-in account, as the app's own list loads them. */
fun RootDevice.seed(vararg products: Product) = Repository(app).use { repo -> products.forEach { repo.save(it) } }

/** Back on the open sheet or page (its own window). */
fun RootDevice.backOnDialog() {
    (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.activity.ComponentDialog).onBackPressedDispatcher.onBackPressed()
}
