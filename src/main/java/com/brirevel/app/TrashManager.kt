/*
 * Keeps a separate trash list of deleted products for each scope, stored as one JSON array string
 * under the key "items" in that scope's SharedPreferences file. Each change reads the whole list
 * through getTrash, edits it in memory, and writes it all back through saveList. saveList also
 * pushes the new size into trashCount. Lock-protected methods hold the object's monitor, so two
 * read-edit-write cycles cannot interleave. The two statistics methods only read: they combine
 * trash entries with database products, or summarise a given list of entries.
 */
package com.brirevel.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * 휴지통 관리자.
 * 삭제된 제품을 이곳에 보관합니다.
 * SharedPreferences에 JSON 배열 형태로 저장됩니다.
 */
object TrashManager {

    /**
     * One counter is shared by every scope, so it shows whichever scope was last saved, refreshed
     * or emptied.
     */
    private val _trashCount = MutableStateFlow(0)
    val trashCount: StateFlow<Int> = _trashCount.asStateFlow()

    /**
     * Each scope has its own preferences file; for example, scope "a" reads from "trash_items_a".
     */
    private fun getPrefs(context: Context, scope: String): SharedPreferences =
        context.getSharedPreferences("trash_items_$scope", Context.MODE_PRIVATE)

    /** 현재 휴지통 수를 새로고침 */
    fun refreshCount(context: Context, scope: String) {
        // Parses the whole stored array to get the size, so malformed entries that getTrash skips
        // are not counted.
        _trashCount.value = getTrash(context, scope).size
    }

    /** 제품을 휴지통으로 이동 */
    @Synchronized
    fun moveToTrash(
        context: Context,
        scope: String,
        product: Product,
        reason: String = "직접 삭제"
    ) {
        val list = getTrash(context, scope).toMutableList()
        // 같은 id가 이미 있으면 중복 방지
        list.removeAll { it.product.id == product.id }
        // New entries go to index 0, so the list runs from newest deletion to oldest. Moving the
        // same id again drops its old entry and resets deletedAt.
        list.add(0, TrashItem(product, System.currentTimeMillis(), reason))
        saveList(context, scope, list)
    }

    /** 휴지통 목록 조회 */
    @Synchronized
    fun getTrash(context: Context, scope: String): List<TrashItem> {
        // If the key is missing, for example after emptyTrash, the result is an empty list without
        // any parsing.
        val json = getPrefs(context, scope).getString("items", null) ?: return emptyList()
        // A malformed entry, such as an unknown enum name or a missing required field, is skipped;
        // only unreadable JSON as a whole makes the list read as empty.
        return runCatching {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i -> runCatching {
                val obj = arr.getJSONObject(i)
                val po = obj.getJSONObject("product")
                // saveList writes no "status" key, so the status in the result always comes from
                // this constructor.
                val product = Product(
                    id = po.getString("id"),
                    name = po.getString("name"),
                    category = Category.valueOf(po.getString("category")),
                    storage = Storage.valueOf(po.getString("storage")),
                    expiry = LocalDate.parse(po.getString("expiry")),
                    dateKind = DateKind.valueOf(po.getString("dateKind")),
                    quantity = po.getInt("quantity"),
                    note = po.optString("note", ""),
                    frontPhoto = po.optString("frontPhoto", ""),
                    datePhoto = po.optString("datePhoto", ""),
                    status = ItemStatus.ACTIVE, // 휴지통 내부는 ACTIVE 상태로 보관
                    isPrivate = po.optBoolean("isPrivate", false),
                    createdAt = po.optLong("createdAt", 0L),
                    subCategory = po.optString("subCategory", ""),
                    ownerUserId = po.optString("ownerUserId", ""),
                    isChild = po.optBoolean("isChild", false)
                )
                // An entry with no "deletedAt" gets the time of this read, so it looks freshly
                // deleted every time it is loaded.
                TrashItem(
                    product = product,
                    deletedAt = obj.optLong("deletedAt", System.currentTimeMillis()),
                    reason = obj.optString("reason", "직접 삭제")
                )
            }.getOrNull() }
        }.getOrElse { emptyList() }
    }

    /** 휴지통에서 제거 후 복원할 제품을 반환 (없으면 null) */
    @Synchronized
    fun restore(context: Context, scope: String, productId: String): Product? {
        val list = getTrash(context, scope).toMutableList()
        // Only the first match is removed; moveToTrash already keeps ids unique within a scope.
        val idx = list.indexOfFirst { it.product.id == productId }
        if (idx == -1) return null
        // The photos are left on disk, so the returned product keeps working photo paths.
        val restored = list.removeAt(idx).product
        saveList(context, scope, list)
        return restored
    }

    /** 휴지통에서 영구 삭제 (사진 파일도 함께 제거) */
    @Synchronized
    fun permanentlyDelete(context: Context, scope: String, productId: String) {
        val list = getTrash(context, scope).toMutableList()
        // For an unknown id nothing is written and the counter is left unchanged.
        val entry = list.firstOrNull { it.product.id == productId } ?: return
        list.remove(entry)
        deletePhotos(context, entry.product)
        saveList(context, scope, list)
    }

    /** 휴지통 전체 비우기 */
    @Synchronized
    fun emptyTrash(context: Context, scope: String) {
        // Photos are removed for every readable entry before the key is dropped, after which
        // getTrash returns an empty list.
        getTrash(context, scope).forEach { deletePhotos(context, it.product) }
        getPrefs(context, scope).edit().remove("items").apply()
        _trashCount.value = 0
    }

    /**
     * 소비 통계용 — 사용완료 + 폐기 + 휴지통 항목을 합산해 반환합니다.
     * 반환: Pair<사용완료 목록(미만료삭제 포함), 폐기 목록(만료삭제 포함)>
     * - 이미 DB에 status=USED 또는 DISCARDED인 항목은 그대로 포함
     * - 휴지통의 미만료 삭제 → 사용완료 집계
     * - 휴지통의 만료 삭제 → 폐기 집계
     */
    fun collectConsumptionHistory(
        context: Context,
        allProducts: List<Product>,
        scope: String = AccountSession.scope(context)
    ): Pair<List<Product>, List<Product>> {
        // DB에서 이미 ACTIVE인 id 집합 (휴지통과 중복 방지)
        val activeIds = allProducts.filter { it.status == ItemStatus.ACTIVE }.map { it.id }.toSet()

        val dbUsed      = allProducts.filter { it.status == ItemStatus.USED      }
        val dbDiscarded = allProducts.filter { it.status == ItemStatus.DISCARDED }

        // 중복 방지를 위해 이미 집계된 id 전체 수집
        val seenIds = (dbUsed.map { it.id } + dbDiscarded.map { it.id } + activeIds).toHashSet()

        val trashUsed      = mutableListOf<Product>()
        val trashDiscarded = mutableListOf<Product>()

        for (item in getTrash(context, scope)) {
            // add returns false for an id already in the set, which also skips repeated ids within
            // the trash itself.
            if (!seenIds.add(item.product.id)) continue // 이미 처리됨
            // Example: a trash entry with id "x" that is not in allProducts and was expired when
            // deleted is copied with status DISCARDED into the second list.
            if (item.isExpiredWhenDeleted) {
                trashDiscarded.add(item.product.copy(status = ItemStatus.DISCARDED))
            } else {
                trashUsed.add(item.product.copy(status = ItemStatus.USED))
            }
        }

        // In each list the database products come first, followed by the trash products.
        return (dbUsed + trashUsed) to (dbDiscarded + trashDiscarded)
    }

    /** 분석 통계 계산 */
    fun calculateStats(items: List<TrashItem>): TrashStats {
        if (items.isEmpty()) return TrashStats(0, 0, 0, 0, emptyMap(), 0, emptyList())
        var totalQty = 0
        var beforeExpiry = 0
        var afterExpiry = 0
        val catMap = linkedMapOf<Category, Int>()
        var totalLoss = 0
        val nameCounts = linkedMapOf<String, Int>()

        for (item in items) {
            val p = item.product
            totalQty += p.quantity
            // Counts entries, not units; one entry with quantity 4 adds 1 to its category.
            catMap[p.category] = (catMap[p.category] ?: 0) + 1
            nameCounts[p.name] = (nameCounts[p.name] ?: 0) + 1
            // Example: for three entries, two expired when deleted, afterExpiry is 2 and
            // beforeExpiry is 1.
            if (item.isExpiredWhenDeleted) afterExpiry++ else beforeExpiry++
            val price = PriceTracker.estimateUnitPrice(p.name, p.category)
            // Loss is units times the estimated unit price; 3 units at 1500 add 4500 to the total.
            totalLoss += p.quantity * price
        }

        // sortedByDescending is stable, so names with equal counts keep their first-seen order
        // from the linked map before the top five are taken.
        val topList = nameCounts.entries
            .sortedByDescending { it.value }
            .take(5)
            .map { it.key to it.value }

        return TrashStats(items.size, totalQty, beforeExpiry, afterExpiry, catMap, totalLoss, topList)
    }

    // ── 내부 헬퍼 ─────────────────────────────────────────────────

    private fun deletePhotos(context: Context, product: Product) {
        listOf(product.frontPhoto, product.datePhoto)
            .filter { it.isNotBlank() }
            .forEach { path ->
                val file = File(path)
                // 앱 내부 filesDir/photos 하위에 있는 파일만 삭제 (임의 경로 삭제 방지)
                val safeRoot = File(context.filesDir, "photos").canonicalPath
                // Adding the separator accepts only paths strictly inside the photos folder; the
                // folder itself and siblings such as "photos2" are rejected. canonicalPath first
                // resolves ".." segments and symbolic links.
                if (file.canonicalPath.startsWith(safeRoot + File.separator)) {
                    file.delete()
                }
            }
    }

    /**
     * The key names written here must match the ones getTrash reads; status is not written.
     */
    private fun saveList(context: Context, scope: String, list: List<TrashItem>) {
        val arr = JSONArray()
        list.forEach { item ->
            val obj = JSONObject()
            val p = item.product
            obj.put("product", JSONObject().apply {
                put("id",         p.id)
                put("name",       p.name)
                put("category",   p.category.name)
                put("storage",    p.storage.name)
                put("expiry",     p.expiry.toString())
                put("dateKind",   p.dateKind.name)
                put("quantity",   p.quantity)
                put("note",       p.note)
                put("frontPhoto", p.frontPhoto)
                put("datePhoto",  p.datePhoto)
                put("isPrivate",  p.isPrivate)
                put("createdAt",  p.createdAt)
                put("subCategory",  p.subCategory)
                put("ownerUserId",  p.ownerUserId)
                put("isChild",      p.isChild)
            })
            obj.put("deletedAt", item.deletedAt)
            obj.put("reason",    item.reason)
            arr.put(obj)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate getTrash already sees the new list.
        getPrefs(context, scope).edit().putString("items", arr.toString()).apply()
        _trashCount.value = list.size
    }
}
