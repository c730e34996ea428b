/*
 * Robolectric tests for two account rules. A saved device token is returned only under the scope
 * it was bound to. Merging a server snapshot keeps queued local edits and drops entries with
 * queued deletes.
 */
package com.brirevel.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Writes the scope preference directly. commit() is synchronous, so the next AiConnection.read
     * sees the new scope.
     */
    private fun useScope(scope: String) = AccountSession.preferences(context).edit().putString("scope", scope).commit()

    @Test
    fun deviceTokenIsUsedOnlyUnderTheScopeItIsBoundTo() {
        // Must run before DeviceCredentials saves, since saving needs the AndroidKeyStore
        // provider.
        AccountKeyStoreStandIn.install()
        val token = "t".repeat(40)
        val endpoint = "http://localhost:8787/v1/analyze"
        val mine = AccountSession.scopeFor(endpoint, "u1")
        DeviceCredentials(context).save(token, mine)

        useScope(mine)
        assertEquals(token, AiConnection.read(context).token)
        // Another user on the same endpoint, and the guest scope, both read an empty token.
        useScope(AccountSession.scopeFor(endpoint, "u2"))
        assertEquals("", AiConnection.read(context).token)
        useScope("guest")
        assertEquals("", AiConnection.read(context).token)
        DeviceCredentials(context).save(token)
        assertEquals(token, AiConnection.read(context).token)
        // The scope depends on the endpoint as well as the user id.
        assertNotEquals(mine, AccountSession.scopeFor("http://other:8787/v1/analyze", "u1"))
    }

    @Test
    fun snapshotMergeKeepsQueuedLocalChangesAndDropsQueuedDeletes() {
        fun product(id: String, name: String, createdAt: Long = 1_000L, owner: String = "u1") =
            Product(id = id, name = name, expiry = LocalDate.of(2030, 1, 1), createdAt = createdAt, ownerUserId = owner)
        fun queue(type: MutationType, id: String) =
            OfflineMutationQueue.enqueue(context, "guest", OfflineMutation(type = type, productId = id))
        // b has no queued change and is absent from the server, so it is dropped. d is on the
        // server but has a queued delete, so it is dropped as well.
        val local = listOf(product("a", "우유 (수정)"), product("b", "오래된 로컬"), product("c", "새 로컬"), product("d", "두부"))
        queue(MutationType.UPSERT, "a")
        queue(MutationType.UPSERT, "c")
        queue(MutationType.DELETE, "d")
        val server = listOf(product("a", "우유"), product("d", "두부"), product("e", "김치", owner = ""))
        val snapshot = JSONObject().put("revision", 7).put("products", JSONArray(server.map { it.syncJson() }))

        val merged = SnapshotMerger.mergeWithOfflineQueue(context, "guest", snapshot, local, defaultOwnerId = "u1")

        // Server order comes first (a with the queued local name, then e), and queued local-only
        // items such as c follow.
        assertEquals(listOf("a" to "우유 (수정)", "e" to "김치", "c" to "새 로컬"), merged.map { it.id to it.name })
        // e arrives from the server with an empty owner and takes the default owner u1.
        assertEquals("u1", merged.first { it.id == "e" }.ownerUserId)
    }
}
