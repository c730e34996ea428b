/*
 * Tests how queued inventory changes reach the server. One change is made while the network is
 * reported lost and is sent when it returns. Two runs go through InventorySyncRaceProxy, where
 * another device of the same account writes between the app's read and its PUT. direct bypasses
 * the proxy, so serverNames(direct) sees the server itself.
 */
package com.brirevel.app

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class InventorySyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun prepare() = AccountTestDevice.prepare(context, server)

    @After
    fun settle() = AccountTestDevice.settle()

    /** Saves a product the way the app does: local row first, then the queued upsert. */
    private fun saveLocally(name: String): Product {
        // Owned by the signed-in profile, so sign-in must come first.
        val product = Product(name = name, expiry = LocalDate.of(2030, 3, 4), ownerUserId = AccountSession.profile(context)!!.id)
        Repository(context).use { it.save(product) }
        OfflineMutationQueue.enqueue(context, AccountSession.scope(context),
            OfflineMutation(type = MutationType.UPSERT, productId = product.id, productJson = product.syncJson().toString(), status = product.status))
        return product
    }

    /**
     * Defaults to the stored connection, which inside otherDeviceWritesFirst points at the proxy.
     */
    private fun serverNames(connection: AiConnection = AiConnection.read(context)) =
        runBlocking { parseSnapshot(ServerApi(connection).request("/v1/inventory"), emptyList()).map { it.name }.toSet() }

    @Test
    fun changeMadeOfflineIsSentOnReconnect() {
        AccountTestDevice.offMain { signInGoogleReviewer(context, "REVIEW-STUB-2024") }
        // A fresh process: the monitor registers with this test's ConnectivityManager.
        NetworkMonitor::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(null, false)
        NetworkMonitor.start(context)
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // The last registered callback is taken as the monitor's.
        val callback = shadowOf(manager).networkCallbacks.last()
        val network = manager.activeNetwork!!
        // -1 means the listener has not run yet; it receives the number of mutations sent.
        var sent = -1
        NetworkMonitor.registerReconnectListener { sent = it }

        // Simulates losing the network before the save, so the upsert stays queued.
        callback.onLost(network)
        saveLocally("오프라인 두부")
        assertEquals(1, OfflineMutationQueue.getPendingCount(context, AccountSession.scope(context)))
        // Regaining the network must flush the queue and report one mutation sent.
        callback.onAvailable(network)
        AccountTestDevice.awaitMain { sent >= 0 }

        assertEquals(1, sent)
        assertEquals(0, OfflineMutationQueue.getPendingCount(context, AccountSession.scope(context)))
        assert("오프라인 두부" in serverNames())
    }

    /** The app's endpoint, not through the proxy. */
    private lateinit var direct: AiConnection

    /**
     * Signs in through a proxy where another device of the same account writes between the app's
     * read and its write, then runs [steps].
     */
    private fun otherDeviceWritesFirst(steps: () -> Unit) = InventorySyncRaceProxy(server.port, "PUT /v1/inventory ") {
        runBlocking {
            val api = ServerApi(direct)
            val revision = api.request("/v1/inventory").getLong("revision")
            val other = Product(name = "다른 기기 김치", expiry = LocalDate.of(2030, 5, 6))
            api.request("/v1/inventory", "PUT", JSONObject().put("revision", revision).put("products", JSONArray().put(other.syncJson())))
        }
    }.use { proxy ->
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("aiEndpoint", proxy.endpoint).commit()
        AccountTestDevice.offMain { signInGoogleReviewer(context, "REVIEW-STUB-2024") }
        // The same connection with only the endpoint swapped to the server itself.
        direct = AiConnection.read(context).copy(endpoint = server.endpoint)
        steps()
    }

    @Test
    fun staleRevisionGets409AndQueueRetriesAfterRereading() {
        otherDeviceWritesFirst {
            saveLocally("우유")

            // The flush must still report one mutation sent despite the other device's write.
            assertEquals(1, AccountTestDevice.offMain { OfflineMutationQueue.flushPending(context) })
        }

        // Both items must be on the server; the intersection ignores any other names.
        assertEquals(setOf("다른 기기 김치", "우유"), serverNames(direct).intersect(setOf("다른 기기 김치", "우유")))
        assertEquals(0, OfflineMutationQueue.getPendingCount(context, AccountSession.scope(context)))
    }

    @Test
    fun failedUploadBeforeCreatingAFamilyKeepsLocalItems() {
        otherDeviceWritesFirst {
            // Bought yesterday, kept on this phone only.
            val tofu = Product(name = "어제 산 두부", expiry = LocalDate.of(2030, 3, 4), createdAt = System.currentTimeMillis() - 86_400_000L)
            Repository(context).use { it.save(tofu) }

            // Family creation may fail here; the failure is ignored, and only the local items are
            // checked.
            runCatching { AccountTestDevice.offMain { FamilyClient(context).createFamily("우리집") } }
        }

        assertTrue("어제 산 두부" in Repository(context).use { it.all() }.map { it.name })
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
