package com.brirevel.app

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** What the device gives the account and sync code: a key store, WorkManager, and the server. */
object AccountTestDevice {
    fun prepare(context: Context, server: BackendStandIn) {
        AccountKeyStoreStandIn.install()
        // The manifest's start-up provider does not run under Robolectric.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        }
        server.pointAppAt(context)
        allowPatch()
    }

    /**
     * Android's HttpURLConnection accepts PATCH (the app renames the account with it); the JVM's
     * refuses it with "Invalid HTTP method". Its list of methods gets PATCH, as on the device.
     */
    private fun allowPatch() {
        val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        @Suppress("DEPRECATION") val base = unsafe.staticFieldBase(field)
        @Suppress("DEPRECATION") val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<*>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods.map { it as String }.plus("PATCH").toTypedArray())
    }

    /**
     * Runs app code that hops to the main thread (Dispatchers.Main) off the test's main thread,
     * running the main looper while it waits.
     */
    fun <T> offMain(timeoutMs: Long = 20_000, block: suspend () -> T): T {
        var result: Result<T>? = null
        val worker = thread { result = runCatching { runBlocking { block() } } }
        val deadline = System.currentTimeMillis() + timeoutMs
        while (worker.isAlive && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return (result ?: error("timed out")).getOrThrow()
    }

    /** Runs the main looper (where the app's coroutines resume) until [done] holds. */
    fun awaitMain(timeoutMs: Long = 20_000, what: String = "the main thread", done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        check(done()) { "timed out waiting for $what" }
    }

    /**
     * Lets the app's background work finish before the test ends: work that holds the inventory
     * lock while it waits for the main thread would otherwise keep the lock for later tests.
     */
    fun settle() {
        FamilyRealtimeSync.stop()
        repeat(3) {
            awaitMain { !InventorySync.mutex.isLocked }
            val quietUntil = System.currentTimeMillis() + 300
            awaitMain { System.currentTimeMillis() >= quietUntil }
        }
    }

    /** An access token in the form the Kakao/Naver sign-in stand-ins hand out. */
    fun stubToken(provider: String, id: String, name: String): String =
        "stub." + android.util.Base64.encodeToString(
            JSONObject().put("provider", provider).put("id", id).put("email", "$id@example.com").put("name", name)
                .toString().toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)

    /** Another member's device: signs in over HTTP and returns its connection. */
    fun otherDevice(server: BackendStandIn, provider: String, id: String, name: String): AiConnection = runBlocking {
        val signedOut = AiConnection(server.endpoint, "", true)
        val body = JSONObject().put("provider", provider).put("email", "").put("name", name)
            .put("accessToken", stubToken(provider, id, name)).put("deviceName", "other phone")
        AiConnection(server.endpoint, ServerApi(signedOut).request("/v1/auth/social", "POST", body, false).getString("token"), true)
    }
}
