/*
 * Exercises the app's jobs that need no server under Robolectric. These are ExpiryWorker run
 * through WorkManager and its notification, the list widget from ExpiryWidgetProvider and its
 * redraw on repository writes, StaplesRepository matching products to staples, and the temp cache
 * size and cleanup. Each test writes to the Application's storage through Repository or plain
 * files, then reads the outcome back from Robolectric shadows of the system services. The worker
 * run and the widget redraw are awaited with ProductTestDevice.waitFor instead of being asserted
 * straight after the call that starts them.
 */
package com.brirevel.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.time.LocalDate
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs that need no server: reminders, the widget, staples and the temp cache. */
@RunWith(RobolectricTestRunner::class)
class ProductHomeJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val today = LocalDate.now()
    /**
     * Expiries are set relative to today, so the days-left values stay the same whatever the run
     * date.
     */
    private fun product(name: String, days: Long) = Product(name = name, expiry = today.plusDays(days))

    @Test
    fun dailyWorkerPostsTheExpiryNotificationOnlyWhenSomethingIsDueAndTheTestNotificationPosts() {
        // Granting POST_NOTIFICATIONS lets the worker post on API levels that require the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // WorkManager is initialised with a single-thread executor, and the isInitialized check
        // skips this when it is already set up.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun runWorker() {
            val work = OneTimeWorkRequestBuilder<ExpiryWorker>().build()
            WorkManager.getInstance(app).enqueue(work)
            // Polls the work by id until its state is finished (succeeded, failed or cancelled),
            // so a failing worker also ends the wait.
            ProductTestDevice.waitFor("the worker") { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state.isFinished }
        }

        // Lead days default to 3: nine days out is not due yet.
        Repository(app).use { it.save(product("우유", 9)) }
        runWorker()
        assertNull(notifications.getNotification(Reminders.NOTIFICATION_ID))

        Repository(app).use { it.save(product("두부", 2)) }
        // 두부 at 2 days is inside the 3-day window, so this run posts, and the text lists only the
        // items that are due, which leaves out 우유 at 9 days.
        runWorker()
        val alert = notifications.getNotification(Reminders.NOTIFICATION_ID)!!
        val text = alert.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        assertTrue(text, "두부" in text && "우유" !in text)

        Reminders.sendTestNotification(app)
        // The test notification uses its own id, separate from the expiry alert.
        assertTrue(notifications.getNotification(Reminders.TEST_NOTIFICATION_ID) != null)
    }

    @Test
    fun widgetShowsTheSoonestItemsOrTheEmptyStateAndRepositoryWritesRefreshIt() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Creates a widget instance of the provider with the list layout, and the returned id is
        // used for getViewFor.
        val id = widgets.createWidget(ExpiryWidgetProvider::class.java, R.layout.widget_expiry_list)
        // getViewFor is called on every lookup, so each check sees the latest redraw.
        fun view(viewId: Int): View = widgets.getViewFor(id)!!.findViewById<View>(viewId)!!
        fun text(viewId: Int) = (view(viewId) as TextView).text.toString()
        fun shown(viewId: Int) = view(viewId).visibility == View.VISIBLE

        // Nothing has been saved yet in this test, so the empty container shows and the list
        // container stays hidden.
        ProductTestDevice.waitFor("the empty widget") { shown(R.id.widget_empty_container) }
        assertFalse(shown(R.id.widget_list_container))
        assertEquals("보관 중인 제품이 없어요", text(R.id.widget_empty_title))

        // A repository write redraws it: soonest first, five rows and a footer for the rest.
        val items = listOf(product("김치", 30), product("두부", 1), product("우유", -1), product("계란", 12),
            product("요거트", 0), product("치즈", 5))
        Repository(app).use { it.saveAll(items) }
        // A filled footer marks the end of the redraw that saveAll triggered.
        ProductTestDevice.waitFor("the filled widget") { text(R.id.widget_footer_more).isNotEmpty() }
        // By expiry: 우유 -1, 요거트 0, 두부 1, 치즈 5, 계란 12. 김치 at 30 is the sixth item, so the footer
        // shows 외 1개.
        assertEquals(listOf("우유", "요거트", "두부", "치즈", "계란"),
            listOf(R.id.widget_name_0, R.id.widget_name_1, R.id.widget_name_2, R.id.widget_name_3, R.id.widget_name_4).map(::text))
        // An item past expiry shows D+1, one expiring today shows D-Day, and one expiring tomorrow
        // shows D-1.
        assertEquals(listOf("D+1", "D-Day", "D-1"), listOf(R.id.widget_dday_0, R.id.widget_dday_1, R.id.widget_dday_2).map(::text))
        assertEquals("외 1개 더 보기", text(R.id.widget_footer_more))
        // Three items count as imminent, at -1, 0 and 1 days, while 치즈 at 5 days is not counted.
        assertEquals("임박 3개", text(R.id.widget_status_pill))

        // The add button and a row open the app with their extras; refresh goes to the provider.
        view(R.id.widget_btn_add).performClick()
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra(ExpiryWidgetProvider.EXTRA_OPEN_QUICK_REGISTER, false))
        view(R.id.widget_row_0).performClick()
        // Row 0 holds 우유, which is items[2], so its detail extra carries that product's id.
        assertEquals(items[2].id, shadowOf(app).nextStartedActivity.getStringExtra(ExpiryWidgetProvider.EXTRA_OPEN_PRODUCT_DETAIL_ID))
        view(R.id.widget_btn_refresh).performClick()
        // Refresh goes out as a broadcast to the provider rather than as an activity start.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == ExpiryWidgetProvider.ACTION_WIDGET_REFRESH })
    }

    @Test
    fun staplesDefaultListCustomStapleAndMatchingAProduct() {
        StaplesRepository.addStaples(app, DefaultStaples.list)
        // The default list reads back equal to what was added, in the same order.
        assertEquals(DefaultStaples.list, StaplesRepository.getAllStaples(app))

        val perilla = StapleItem(name = "들기름", category = StapleCategory.SAUCE, icon = "🫒",
            aliases = listOf("들기름"), defaultShelfDays = 180, isCustom = true)
        StaplesRepository.saveCustomStaple(app, perilla)
        val staples = StaplesRepository.getAllStaples(app)
        // The custom staple is stored after the defaults.
        assertEquals(perilla, staples.last())

        val pantry = listOf(product("국산 들기름 350ml", 100), product("무항생제 달걀 30구", 10), product("진간장", -2))
        // The staple ids f_egg and s_soy come from DefaultStaples. The egg staple's nearest expiry
        // is 10 days, from the 달걀 product.
        val byId = StaplesRepository.evaluateStaples(staples, pantry, today).associateBy { it.staple.id }
        assertTrue(byId.getValue(perilla.id).isInStock)
        assertEquals(10, byId.getValue("f_egg").nearestExpiryDays)
        // An expired product does not count as stock.
        assertFalse(byId.getValue("s_soy").isInStock)
    }

    @Test
    fun tempCacheSizeAndCleanup() = runBlocking {
        File(app.cacheDir, "upload").mkdirs()
        File(app.cacheDir, "upload/a.jpg").writeBytes(ByteArray(3000))
        File(app.cacheDir, "smart_thumbnails").mkdirs()
        File(app.cacheDir, "smart_thumbnails/b.webp").writeBytes(ByteArray(2000))
        val kept = File(File(app.filesDir, "photos").apply { mkdirs() }, "kept.jpg").apply { writeBytes(ByteArray(100)) }
        // 3000 bytes in upload plus 2000 in smart_thumbnails makes 5000. The 100-byte file under
        // filesDir/photos is not counted.
        assertEquals(5000L, tempCacheSize(app))

        val bytes = mutableLongStateOf(5000L)
        val cleaning = mutableStateOf(true)
        val message = mutableStateOf("")
        var cleaned = false
        // cleanTempCache writes its results into the state objects passed in: bytes drops to 0,
        // cleaning to false, and the message is set.
        cleanTempCache(app, { cleaned = true }, bytes, cleaning, message)
        assertEquals(0L, bytes.longValue)
        // 5000 bytes shows as 4 KB, which fits 5000 / 1024 rounded down.
        assertEquals("✅ 임시 촬영 캐시 4 KB 정리 완료!", message.value)
        assertTrue(cleaned && !cleaning.value && kept.isFile)
    }
}
