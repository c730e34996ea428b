/*
 * Drives AppViewModel end to end under Robolectric against one BackendStandIn shared by the whole
 * class. After each view-model call the tests check the Repository, the trash and the
 * notifications. Each test signs in first, so AccountSession.scope(app) names that account's
 * storage. The stored and trash helpers read the repository and the trash again on every call.
 * View-model calls finish asynchronously, so the tests hand over a completion callback and poll
 * with ProductTestDevice.waitFor. After a write they also wait for the offline queue to drain and
 * the sync mutex to unlock before the next step.
 */
package com.brirevel.app

import android.app.Application
import android.app.NotificationManager
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProductViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Opens a new Repository for each lookup and closes it through use. It returns null when no
     * product has that id, so a deleted product reads as null.
     */
    private fun stored(id: String) = Repository(app).use { repo -> repo.all().firstOrNull { it.id == id } }
    /**
     * Returns the ids of the products in the signed-in scope's trash, in the order getTrash gives
     * them.
     */
    private fun trash() = TrashManager.getTrash(app, AccountSession.scope(app)).map { it.product.id }

    /**
     * JUnit runs this after every test, including a failed one.
     */
    @After
    fun settle() = AccountTestDevice.settle()

    @Test
    fun saveEditConsumeDiscardDeleteUndoAndTheTrash() {
        ProductTestDevice.signIn(app, server)
        val vm = AppViewModel(app, SavedStateHandle())
        var done = 0
        // Records the counter, gives the action a callback that increments it, and waits until the
        // count is above the recorded value. Each step therefore blocks until its own onDone has
        // run at least once.
        fun step(what: String, action: (() -> Unit) -> Unit) {
            val before = done
            action { done++ }
            ProductTestDevice.waitFor(what) { done > before }
        }
        // Lets the upload that a save starts finish, so its write-back cannot cross the next step.
        fun synced() {
            ProductTestDevice.waitFor("sync") {
                // Both conditions are needed, because an empty queue can still have a sync holding
                // the mutex while it writes its result back.
                OfflineMutationQueue.getPendingCount(app, AccountSession.scope(app)) == 0 && !InventorySync.mutex.isLocked
            }
        }

        // Save: the draft photos become the product's own compressed copies.
        vm.setDraftPhoto(0, ProductTestDevice.photo(app, "front"))
        vm.setDraftPhoto(1, ProductTestDevice.photo(app, "date"))
        val tofu = Product(name = "국산콩 두부", category = Category.FOOD, expiry = LocalDate.now().plusDays(5))
        step("save") { vm.save(tofu, isNew = true, onDone = it) }
        synced()
        // The !! fails the test here if the save did not store the product.
        val saved = stored(tofu.id)!!
        assertTrue(File(saved.frontPhoto).isFile && File(saved.datePhoto).isFile)
        assertTrue(saved.frontPhoto.startsWith(File(app.filesDir, "photos").path))
        // After a successful new save, the draft front photo is reset to an empty string.
        assertEquals("", vm.front)
        // The list updates apart from storage, so it is polled rather than checked once.
        ProductTestDevice.waitFor("the list") { vm.products.any { it.id == tofu.id } }

        // With isNew = false the save updates the row that has the same id; the changed name and
        // quantity are read back after sync.
        step("edit") { vm.save(saved.copy(name = "두부", quantity = 2), isNew = false, onDone = it) }
        synced()
        assertEquals("두부" to 2, stored(tofu.id)!!.let { it.name to it.quantity })
        // Each status change reads the latest stored copy first, so it acts on what the previous
        // sync wrote back.
        step("consume") { vm.consume(stored(tofu.id)!!, it) }
        synced()
        assertEquals(ItemStatus.USED, stored(tofu.id)!!.status)
        step("discard") { vm.discard(stored(tofu.id)!!, it) }
        synced()
        assertEquals(ItemStatus.DISCARDED, stored(tofu.id)!!.status)

        // Delete moves to the trash, keeping the photos; undo brings it back.
        val milk = Product(name = "요거트", expiry = LocalDate.now().plusDays(2))
        val eggs = Product(name = "치즈", expiry = LocalDate.now().plusDays(9))
        step("save milk") { vm.save(milk, isNew = true, onDone = it) }
        synced()
        step("save eggs") { vm.save(eggs, isNew = true, onDone = it) }
        synced()
        step("delete") { vm.delete(stored(milk.id)!!, onDone = it) }
        // Delete is checked without waiting for sync: the product leaves the repository at once
        // and its id is the only one in the trash.
        assertEquals(null, stored(milk.id))
        assertEquals(listOf(milk.id), trash())
        // Restores the product of the single trashed entry; single fails the test unless the trash
        // holds exactly one entry.
        step("undo") { vm.restoreFromTrash(TrashManager.getTrash(app, AccountSession.scope(app)).single().product, it) }
        assertEquals(ItemStatus.ACTIVE, stored(milk.id)!!.status)
        assertEquals(emptyList<String>(), trash())

        // Trash: restore one, delete one for good, empty the rest.
        step("delete milk") { vm.delete(stored(milk.id)!!, onDone = it) }
        step("delete eggs") { vm.delete(stored(eggs.id)!!, onDone = it) }
        assertEquals(setOf(milk.id, eggs.id), trash().toSet())
        // Only eggs is removed for good; milk stays in the trash until the trash is emptied.
        step("delete for good") { vm.permanentlyDeleteFromTrash(eggs.id, it) }
        synced()
        assertEquals(listOf(milk.id), trash())
        step("empty") { vm.emptyTrash(it) }
        assertEquals(emptyList<String>(), trash())
        // The observable trashCount must also drop to 0, not only the stored trash list.
        assertEquals(0, TrashManager.trashCount.value)
        // Emptying the trash also clears the history of consumed or discarded items.
        assertEquals(null, stored(tofu.id))
    }

    @Test
    fun trashCountFollowsTheScopeAfterLogout() {
        ProductTestDevice.signIn(app, server)
        val account = AccountSession.scope(app)
        TrashManager.moveToTrash(app, account, Product(name = "우유", expiry = LocalDate.now().plusDays(3)))
        val vm = AppViewModel(app, SavedStateHandle())
        // Moving one product to the account's trash gives a count of 1 as soon as the view model
        // exists.
        assertEquals(1, TrashManager.trashCount.value)

        // The account's trash stays with the account: the guest's trash is empty.
        AccountSession.clear(app)
        // The view model switches scope asynchronously after the session is cleared. The count is
        // therefore checked only once activeScope has moved off the account.
        ProductTestDevice.waitFor("the guest scope") { vm.activeScope != account }
        assertEquals(0, TrashManager.trashCount.value)
    }

    @Test
    fun batchOfDraftsIsAnalysedWithNotificationsThenSavedTogether() {
        ProductTestDevice.signIn(app, server)
        val vm = AppViewModel(app, SavedStateHandle())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each of the three drafts gets a front photo at index 0 and a date photo at index 1
        // before analysis starts.
        repeat(3) { i ->
            val draft = vm.addBatchItem()
            vm.setBatchPhoto(draft.id, 0, ProductTestDevice.photo(app, "front$i"))
            vm.setBatchPhoto(draft.id, 1, ProductTestDevice.photo(app, "date$i"))
        }

        // The progress notification can be posted and removed during the analysis, so the poll
        // records whether it was ever seen.
        var progressShown = false
        // analyzeBatch must report true for the three photographed drafts; the work then runs
        // until isBatchAnalyzing turns false.
        assertTrue(vm.analyzeBatch())
        ProductTestDevice.waitFor("the batch analysis") {
            progressShown = progressShown || notifications.getNotification(BatchNotificationManager.NOTIFICATION_ID_PROGRESS) != null
            !vm.isBatchAnalyzing
        }
        assertTrue(progressShown)
        assertTrue(notifications.getNotification(BatchNotificationManager.NOTIFICATION_ID_COMPLETE) != null)
        // All three drafts count as complete, and the completion dialog flag is set.
        assertEquals(3 to true, vm.batchCompleteCount to vm.showBatchCompleteDialog)
        assertEquals(listOf("stand-in", "stand-in", "stand-in"), vm.batchItems.map { it.source })

        // The stand-in read no names or dates, so the user fills them in before saving all.
        vm.batchItems.forEachIndexed { i, item ->
            vm.updateBatchItem(item.copy(name = "과자 $i", expiry = LocalDate.now().plusDays(30L + i), isConfirmed = true))
        }
        var saved = false
        // saveBatch reports through its callback. Afterwards the draft list is empty, three
        // products are stored with their photo files, and the completion notification is gone.
        vm.saveBatch { saved = true }
        ProductTestDevice.waitFor("the batch save") { saved }
        assertEquals(emptyList<BatchDraftItem>(), vm.batchItems)
        val stored = Repository(app).use { it.all() }.filter { it.name.startsWith("과자") }
        assertEquals(3, stored.size)
        assertTrue(stored.all { File(it.frontPhoto).isFile && File(it.datePhoto).isFile })
        assertNull(notifications.getNotification(BatchNotificationManager.NOTIFICATION_ID_COMPLETE))
    }

    @Test
    fun theReviewerLoadsTheDemoData() {
        ProductTestDevice.signIn(app, server)
        val vm = AppViewModel(app, SavedStateHandle())
        vm.demo()
        // Loading the demo data is asynchronous, so the test waits until busy clears and a known
        // demo id appears in the list.
        ProductTestDevice.waitFor("the demo items") { !vm.busy && vm.products.any { it.id == "demo-medicine" } }
        val demo = Repository(app).use { it.all() }.filter { it.id.startsWith("demo-") }
        // Exactly 9 stored items carry the demo- prefix, and all of them are owned by the
        // signed-in profile's id.
        assertEquals(9, demo.size)
        assertEquals(AccountSession.profile(app)!!.id, demo.map { it.ownerUserId }.distinct().single())
    }

    companion object {
        /**
         * Started before the first test of the class and closed after the last one.
         */
        private lateinit var server: BackendStandIn

        @BeforeClass @JvmStatic
        fun startServer() { server = BackendStandIn() }

        @AfterClass @JvmStatic
        fun stopServer() { server.close() }
    }
}
