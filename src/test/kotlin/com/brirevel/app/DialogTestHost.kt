package com.brirevel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.SavedStateHandle
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Composes AppDialogHost on its own with a real view model, holding the dialog flags the app's root
 * screen (ExpiryApp) keeps, and plays the camera's part.
 */
class DialogTestHost(val vm: AppViewModel) {
    var adding by mutableStateOf(false)
    var review by mutableStateOf(false)
    var editingId by mutableStateOf<String?>(null)
    var detailId by mutableStateOf<String?>(null)
    var stats by mutableStateOf(false)
    var trash by mutableStateOf(false)
    val snackbar = SnackbarHostState()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity: ComponentActivity = controller.get()

    /** Ends the activity, so its composition does not outlive the test. */
    fun close() {
        controller.pause().stop().destroy()
    }

    init {
        activity.setContent {
            val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { vm.captured(it) }
            val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
            val scope = rememberCoroutineScope()
            Box {
                AppDialogHost(
                    vm = vm, activeProducts = vm.products.filter { it.status == ItemStatus.ACTIVE }, snackbar = snackbar,
                    cameraLauncher = camera, permissionLauncher = permission,
                    adding = adding, onAddingChange = { adding = it },
                    batchAdding = false, onBatchAddingChange = {}, batchWaiting = false, onBatchWaitingChange = {},
                    batchReview = false, onBatchReviewChange = {}, review = review, onReviewChange = { review = it },
                    editingId = editingId, onEditingIdChange = { editingId = it },
                    detailId = detailId, onDetailIdChange = { detailId = it },
                    stapleTargetForCapture = null, onStapleTargetChange = {},
                    repurchasePrompt = null, onRepurchasePromptChange = {}, onUndoRepurchase = {},
                    showOnboarding = false, onDismissOnboardingToLogin = {},
                    accountSettings = false, onAccountSettingsChange = {}, familySettings = false, onFamilySettingsChange = {},
                    pendingInviteCode = "", onPendingInviteCodeChange = {}, onRefreshFamily = {},
                    showStatsSheet = stats, onShowStatsSheetChange = { stats = it },
                    showTrashSheet = trash, onShowTrashSheetChange = { trash = it },
                    onConsumeProduct = { vm.consume(it) },
                    onDiscardProduct = { vm.discard(it) },
                    // As the app's delete feedback does (DeleteProductUndoTask): undo restores from the trash.
                    onDeleteProduct = { p ->
                        vm.delete(p) {
                            scope.launch {
                                if (snackbar.showSnackbar("'${p.name}' 삭제", "실행 취소") == SnackbarResult.ActionPerformed) vm.restoreFromTrash(p)
                            }
                        }
                    },
                )
                SnackbarHost(snackbar)
            }
        }
    }

    /** Runs the main looper (where the view model's coroutines resume) until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) = AccountTestDevice.awaitMain(60_000, what, done)

    /** Runs the main looper until a node shows [text]. */
    fun waitForText(compose: ComposeTestRule, text: String) =
        waitFor(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Saves [products] as the editor does (the first gets the draft's front and date photos) and
     * waits until each upload has left the queue, so no write-back crosses a later step.
     */
    fun holding(vararg products: Product) {
        val app = vm.getApplication<Application>()
        vm.setDraftPhoto(0, ProductTestDevice.photo(app, "front"))
        vm.setDraftPhoto(1, ProductTestDevice.photo(app, "date"))
        for (p in products) {
            var saved = false
            vm.save(p, isNew = true) { saved = true }
            waitFor("saving ${p.name}") { saved }
            waitFor("the upload of ${p.name}") {
                OfflineMutationQueue.getPendingCount(app, AccountSession.scope(app)) == 0 && !InventorySync.mutex.isLocked
            }
        }
        vm.refresh()
        waitFor("the list") { products.all { p -> vm.products.any { it.id == p.id } } }
    }

    /** The camera: writes a small JPEG to the uri the app handed over and answers RESULT_OK. */
    fun takePicture() {
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "the app started no camera" }
        check(started.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) { "no camera was started: ${started.intent}" }
        @Suppress("DEPRECATION")
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The app's FileProvider (R.xml.photo_paths) maps content://<package>.photos/drafts/<name> to filesDir/drafts/<name>.
        check(uri.authority == activity.packageName + ".photos") { "not the app's photo provider: $uri" }
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", java.io.File(activity.filesDir, uri.path!!.removePrefix("/")))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
    }

    companion object {
        /** Signs in with the stand-in's reviewer code and composes the host around a new view model. */
        fun signedIn(app: Application, server: BackendStandIn): DialogTestHost {
            IdlingPolicies.setMasterPolicyTimeout(30, TimeUnit.SECONDS)
            ProductTestDevice.signIn(app, server)
            return DialogTestHost(AppViewModel(app, SavedStateHandle()))
        }
    }
}

/** Clicks the node with [text], scrolling to it first where it sits in a scrolling column. */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
