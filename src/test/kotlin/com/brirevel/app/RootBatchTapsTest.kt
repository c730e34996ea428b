/*
 * Checks that intents delivered again to a running MainActivity open the right dialogs. The
 * intents come from the widget's quick-register extra, the batch progress notification and the
 * batch completion notification. A notification tap is replayed by reading the posted
 * notification's content PendingIntent back through Robolectric shadows. That intent is then
 * delivered with newIntent, so what is tested is the activity's intent handling, not a real tap.
 */
package com.brirevel.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RootBatchTapsTest {
    @get:Rule(order = 0) val reset = ComposeTestReset()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Polls for up to 10 seconds until any node contains the text.
     */
    private fun shown(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The intent a posted notification opens when it is tapped. */
    private fun tapIntent(id: Int): Intent {
        val manager = RootDevice.app.getSystemService(NotificationManager::class.java)!!
        // The notification must already be posted; the shadow of its contentIntent gives back the
        // Intent it wraps.
        return shadowOf(shadowOf(manager).getNotification(id).contentIntent).savedIntent
    }

    @Test
    fun widgetAddButtonAndBatchNotificationsOpenTheirDialogs() = BackendStandIn().use { server ->
        RootDevice.prepare(server)
        // POST_NOTIFICATIONS is granted before the batch notifications below are posted and read
        // back.
        shadowOf(RootDevice.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ProductTestDevice.signIn(RootDevice.app, server)
        val controller = RootDevice.launch(compose)

        controller.newIntent(Intent().putExtra(ExpiryWidgetProvider.EXTRA_OPEN_QUICK_REGISTER, true))
        shown("촬영 등록")
        // Closes the quick-register dialog before the next intent arrives.
        RootDevice.backOnDialog()
        compose.waitForIdle()

        // A batch with one photographed product, as the batch dialog leaves it.
        val vm = ViewModelProvider(controller.get())[AppViewModel::class.java]
        // The draft is added through the activity's own AppViewModel, the one its screens read, so
        // the completion dialog counts it as 1.
        vm.setBatchPhoto(vm.addBatchItem().id, 0, ProductTestDevice.photo(RootDevice.app, "front.jpg"))
        // Posts progress 1 of 1 directly, without running an analysis; only its tap intent is
        // used.
        BatchNotificationManager.showProgress(RootDevice.app, 1, 1, "")
        controller.newIntent(tapIntent(BatchNotificationManager.NOTIFICATION_ID_PROGRESS))
        shown("나중에 확인")
        // Dismisses the progress dialog with its later-check button before the completion tap.
        compose.onNodeWithText("나중에 확인").performClick()
        compose.waitForIdle()

        BatchNotificationManager.showComplete(RootDevice.app, 1)
        controller.newIntent(tapIntent(BatchNotificationManager.NOTIFICATION_ID_COMPLETE))
        shown("등록할 제품 확인하기 (1개)")
    }
}
