package com.brirevel.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun prepare() {
        AccountTestDevice.prepare(context, server)
        // Grants POST_NOTIFICATIONS so the app's notifications can be posted and then read back
        // from the shadow NotificationManager.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun settle() = AccountTestDevice.settle()

    /**
     * Signs in off the main thread through the social path, with a stub token built from provider,
     * id and name.
     */
    private fun signIn(provider: String, id: String, name: String) = AccountTestDevice.offMain {
        GoogleAccountClient(context).signInWithSocial(provider, "", name, AccountTestDevice.stubToken(provider, id, name))
    }

    private fun localProducts() = Repository(context).use { it.all() }

    @Test
    fun createJoinLiveUpdateAndLeave() {
        signIn("KAKAO", "mom-1", "엄마")
        val code = AccountTestDevice.offMain { FamilyClient(context).createFamily("우리집") }!!.inviteCode
        // Invite codes are eight uppercase letters or digits, for example "AB12CD34".
        assertTrue(code.matches(Regex("[A-Z0-9]{8}")))

        signIn("NAVER", "dad-1", "아빠")
        // A well-formed but unknown code must throw with the not-found message.
        val wrong = runCatching { AccountTestDevice.offMain { FamilyClient(context).joinFamily("ZZZZ9999") } }.exceptionOrNull()
        assertEquals("존재하지 않는 초대 코드입니다. 오타가 없는지 확인해 주세요.", wrong?.message)
        AccountTestDevice.offMain { FamilyClient(context).joinFamily(code) }
        // Waits for the live event stream to connect, so the other device's write below arrives as
        // an event.
        AccountTestDevice.awaitMain { FamilyRealtimeSync.uiState.value.sseConnected }

        // 엄마 adds strawberries from her own phone; the live event pulls them here.
        val mom = ServerApi(AccountTestDevice.otherDevice(server, "KAKAO", "mom-1", "엄마"))
        runBlocking {
            val snapshot = mom.request("/v1/family/inventory")
            // Appends 딸기 to the snapshot's products and writes the list back with the revision
            // just read, as the other device would.
            val products = snapshot.getJSONArray("products").put(Product(name = "딸기", expiry = LocalDate.of(2030, 1, 1)).syncJson())
            mom.request("/v1/family/inventory", "PUT", JSONObject().put("revision", snapshot.getLong("revision")).put("products", products))
        }
        AccountTestDevice.awaitMain { localProducts().any { it.name == "딸기" } }
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        AccountTestDevice.awaitMain {
            // Matches if any extra of any posted notification mentions 딸기, whatever key holds it.
            shadowOf(notifications).allNotifications.any { n -> n.extras.keySet().any { "딸기" in n.extras.get(it).toString() } }
        }

        // Leaving must return true and clear the stored family.
        assertTrue(AccountTestDevice.offMain { FamilyClient(context).leaveFamily() })
        assertNull(FamilySession.getFamily(context))
    }

    @Test
    fun photoRelayUploadThenPendingDownloadAndAck() {
        val mom = ServerApi(AccountTestDevice.otherDevice(server, "KAKAO", "mom-2", "엄마"))
        // 엄마 creates the family with a raw request; only the invite code is taken from the reply.
        val code = runBlocking { mom.request("/v1/family/create", "POST", JSONObject().put("name", "사진 가족")) }
            .getJSONObject("family").getString("inviteCode")
        signIn("NAVER", "dad-2", "아빠")
        AccountTestDevice.offMain { FamilyClient(context).joinFamily(code) }
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3, 4)
        val photo = File(context.filesDir, "front.jpg").apply { writeBytes(jpeg) }
        val tofu = Product(name = "두부", expiry = LocalDate.of(2030, 2, 2), frontPhoto = photo.path)
        Repository(context).use { it.save(tofu) }

        // Uploads tofu's local photo; 엄마's pending list must then name tofu first.
        AccountTestDevice.offMain { FamilyMediaSync.uploadProductPhotos(context, tofu) }
        val momPending = runBlocking { mom.request("/v1/family/media/pending") }.getJSONArray("pending")
        assertEquals(tofu.id, momPending.getJSONObject(0).getString("productId"))
        runBlocking {
            // 엄마 fills the datePhoto slot, which tofu lacks locally.
            mom.request("/v1/family/media/upload", "POST", JSONObject().put("productId", tofu.id).put("slot", "datePhoto")
                .put("imageBase64", android.util.Base64.encodeToString(jpeg, android.util.Base64.NO_WRAP)))
        }

        // Downloading pending media writes the file locally and stores its path as datePhoto;
        // afterwards nothing may be left pending.
        AccountTestDevice.offMain { FamilyMediaSync.syncAllPendingMedia(context) }
        val datePhoto = localProducts().first { it.id == tofu.id }.datePhoto
        assertArrayEquals(jpeg, File(datePhoto).readBytes())
        assertEquals(emptyList<PendingMediaItem>(), AccountTestDevice.offMain { FamilyMediaSync.fetchPendingMedia(context) })
    }

    @Test
    fun inviteCodeIsCleanedAndWrongCodesAreLimited() {
        val mom = ServerApi(AccountTestDevice.otherDevice(server, "KAKAO", "mom-3", "엄마"))
        val code = runBlocking { mom.request("/v1/family/create", "POST", JSONObject()) }.getJSONObject("family").getString("inviteCode")
        signIn("NAVER", "kid-3", "아이")
        fun join(input: String) = runCatching { AccountTestDevice.offMain { FamilyClient(context).joinFamily(input) } }

        // A four-character code is rejected with the format message.
        assertEquals("올바른 가족 초대 코드를 입력해 주세요 (8자리 영문·숫자).", join("AB12").exceptionOrNull()?.message)
        repeat(3) { join("ZZZZ9999") }
        // This is the fourth unknown code, the fifth attempt counting the malformed one, and it
        // must carry the lockout message.
        assertEquals("잘못된 초대 코드가 5회 이상 입력되어 보안을 위해 15분간 참여가 제한되었습니다.", join("ZZZZ9999").exceptionOrNull()?.message)

        // A different account joins next, and the test expects the lockout not to stop it.
        signIn("NAVER", "dad-3", "아빠")
        // The code is lowercased, split into groups of four joined by a hyphen, and padded:
        // "AB12CD34" becomes " ab12-cd34 ". That form must still resolve to the same family.
        val spaced = " " + code.lowercase().chunked(4).joinToString("-") + " "
        assertEquals(code, join(spaced).getOrThrow()!!.inviteCode)
    }

    @Test
    fun eachProductNotificationOpensItsOwnProducts() {
        FamilyNotificationManager.notifyNewProducts(context, "엄마", listOf("우유"), productIds = listOf("milk-1"))
        // Pauses between the two posts so they are not made at the same instant.
        Thread.sleep(20)
        FamilyNotificationManager.notifyNewProducts(context, "아빠", listOf("두부"), productIds = listOf("tofu-1"))

        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications
        // Reads the product id that each notification's tap intent would highlight.
        val opened = posted.map { shadowOf(it.contentIntent).savedIntent.getStringExtra(FamilyNotificationManager.EXTRA_HIGHLIGHT_PRODUCT_ID) }
        // Both ids must be present, so the second notification did not replace the first.
        assertEquals(setOf("milk-1", "tofu-1"), opened.toSet())
    }

    companion object {
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
