/*
 * Checks that resetting the signed-in reviewer's inventory keeps a server archive, and that
 * restoring it brings back the same number of items. Both calls write into Compose state holders
 * that the test then inspects.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventorySyncResetTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun prepare() = AccountTestDevice.prepare(context, server)

    @After
    fun settle() = AccountTestDevice.settle()

    private fun localCount() = Repository(context).use { it.all().size }

    @Test
    fun resetKeepsAnArchiveThatRestoresTheItems() {
        AccountTestDevice.offMain { signInGoogleReviewer(context, "REVIEW-STUB-2024") }
        // The local count after sign-in is the baseline that both the archive and the restore must
        // match.
        val before = localCount()
        val archives = mutableStateOf<List<JSONObject>>(emptyList())
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        // Each finished call bumps it, so two calls expect 2.
        var done = 0

        AccountTestDevice.offMain { resetWithArchive(context, { done++ }, archives, error, busy) }
        // Reset empties local storage and leaves exactly one archive.
        assertEquals(0, localCount())
        assertEquals(before, archives.value.single().getInt("productCount"))

        AccountTestDevice.offMain { restoreArchive(context, archives.value.single().getString("id"), { done++ }, archives, error, busy) }
        assertEquals(before, localCount())
        assertEquals(null, error.value)
        assertEquals(2, done)
        // busy starts true and must end false.
        assertFalse(busy.value)
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
