package com.brirevel.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.Locale

/**
 * 메뉴 사용 로그를 **record 시점엔 즉시 디스크 큐에만 적재**하고, 실제 네트워크
 * 호출(flush)은 마지막 record 로부터 [DEBOUNCE_MS] 만큼 추가 이벤트가 없을
 * 때까지 미룹니다.
 *
 * 큐는 {scope}|{menuKey} 단위로 적재됩니다. flush 는 현재 scope 의 큐와
 * (현재 scope 가 guest 가 아니면) guest 큐를 함께 보냅니다(성공한 만큼만 삭제,
 * 실패는 보존).
 *
 * 진입 시점의 적재는 SharedPreferences 한 줄만 갱신하고 in-memory 카운팅은
 * 두지 않습니다 — 비정상 프로세스 종료 직전 들어온 마지막 이벤트도 디스크에
 * 이미 적재돼 있어 다음 flush 에서 유실되지 않습니다.
 *
 * 동일 menuKey 의 짧은 윈도우 내 중복 호출을 걸러냅니다. 실패한 요청은 큐에서
 * 삭제하지 않습니다(유실 방지).
 */
object MenuUsageTracker {

    const val DASHBOARD = "DASHBOARD"
    const val PANTRY = "PANTRY"
    const val STAPLES = "STAPLES"
    const val CALENDAR = "CALENDAR"
    const val RECIPE = "RECIPE"
    const val SETTINGS = "SETTINGS"
    const val REGISTER = "REGISTER"
    const val FAMILY = "FAMILY"
    const val REPORT = "REPORT"
    const val TRASH = "TRASH"

    private val VALID_KEYS = setOf(
        DASHBOARD, PANTRY, STAPLES, CALENDAR, RECIPE, SETTINGS, REGISTER, FAMILY, REPORT, TRASH,
    )

    private const val PREFS_NAME = "menu_usage_pending"
    // 마지막 이벤트 후 이 시간 동안 새 이벤트가 없어야 네트워크 호출이 일어납니다.
    private const val DEBOUNCE_MS = 2500L
    // 메뉴별 디스크 큐 적재 상한.
    private const val MAX_STORED_PER_MENU = 5000
    // 한 번의 POST 에 담는 메뉴별 count 상한.
    private const val MAX_BATCH_PER_MENU = 500
    // 같은 메뉴 N ms 이내 재호출은 조용히 무시합니다.
    private const val DEDUP_WINDOW_MS = 1200L

    // 마지막 record 시점의 메뉴/시각만 보관 — 윈도우 내 동일 키는 1건으로 본다.
    private var lastMenuKey = ""
    private var lastRecordedAtMs = 0L

    // 디스크 큐, 중복 판정 상태, 디바운서 job 의 동시성 보호.
    private val lock = Any()
    // flush 가 겹칠 때 read→delete 사이의 race 방지.
    private val flushMutex = Mutex()
    // 디바운서 job — 새 record 가 들어오면 직전 pending 을 cancel + 새 지연을 건다.
    private var debounceJob: Job? = null
    /**
     * SupervisorJob keeps one failed flush from cancelling later ones.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 사용자가 메뉴를 한 번 사용했을 때 호출합니다(동기). 네트워크는 디바운스된
     * flush 가 백그라운드에서 처리하므로 호출자는 결과를 기다리지 않습니다.
     */
    fun record(context: Context, menuKey: String) {
        val key = menuKey.trim().uppercase(Locale.ROOT)
        if (key !in VALID_KEYS) return
        // The application context is kept because the flush job may outlive the caller.
        val app = context.applicationContext

        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Only the immediately previous key is compared, so A, B, A inside the window counts
            // three times. A deduplicated call also schedules no flush.
            if (key == lastMenuKey && now - lastRecordedAtMs < DEDUP_WINDOW_MS) return
            lastMenuKey = key
            lastRecordedAtMs = now

            val scope = AccountSession.scope(app)
            val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val storageKey = "$scope|$key"
            val current = prefs.getInt(storageKey, 0)
            // At the cap, further records are dropped but still reset the debounce timer.
            val next = (current + 1).coerceAtMost(MAX_STORED_PER_MENU)
            prefs.edit().putInt(storageKey, next).apply()
        }

        scheduleDebouncedFlush(app)
    }

    /** 외부에서 즉시 flush를 트리거할 때 사용. fire & forget. */
    fun flushAsync(context: Context) {
        val app = context.applicationContext
        ioScope.launch { flushNow(app) }
    }

    // 직전 pending flush 가 있으면 취소하고 새로 [DEBOUNCE_MS] 만큼 지연을 건다.
    private fun scheduleDebouncedFlush(appContext: Context) {
        synchronized(lock) {
            debounceJob?.cancel()
            debounceJob = ioScope.launch {
                delay(DEBOUNCE_MS)
                flushNow(appContext)
            }
        }
    }

    // 현재 scope 와 guest 큐를 모아 menuKey 단위 합계를 만들고, 성공 시 보낸
    // 만큼만 차감합니다. 다른 scope 의 큐는 그대로 둡니다.
    suspend fun flushNow(context: Context) {
        val app = context.applicationContext
        flushMutex.withLock {
            val ai = AiConnection.read(app)
            // If not ready, return with the queue untouched; the next record or flushAsync
            // retries.
            if (!ai.ready) return

            val myScope = AccountSession.scope(app)
            // 합계와 실제 차감 대상을 분리해 둡니다 — 같은 menu를 두 큐가 공유할 때
            // 합계는 합쳐 보내고, 성공 후에는 각 큐를 보낸 만큼만 빼냅니다(남은 건
            // 다음 flush 대상).
            val countByMenu = LinkedHashMap<String, Int>()
            val takenByScope = LinkedHashMap<String, Int>() // storageKey -> 차감할 양

            synchronized(lock) {
                val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val all = prefs.all
                for ((storageKey, raw) in all) {
                    val n = (raw as? Int) ?: continue
                    if (n <= 0) continue
                    val sep = storageKey.indexOf('|')
                    // This rejects an empty scope or menu. The split is at the first '|', so a
                    // scope containing '|' is never matched.
                    if (sep <= 0 || sep >= storageKey.length - 1) continue
                    val scope = storageKey.substring(0, sep)
                    val menu = storageKey.substring(sep + 1)
                    if (menu !in VALID_KEYS) continue
                    // A signed-in scope also drains the guest queue, but guest never drains an
                    // account's queue, and other accounts are never touched.
                    val visible = scope == myScope || (myScope != "guest" && scope == "guest")
                    if (!visible) continue
                    val soFar = countByMenu[menu] ?: 0
                    // The per-request cap of 500 is shared by every scope feeding one menu. For
                    // example, own 400 + guest 300 for PANTRY sends 400 + 100, and the guest queue
                    // keeps 200. Which key fills first depends on map iteration order.
                    val room = MAX_BATCH_PER_MENU - soFar
                    if (room <= 0) continue
                    val take = n.coerceAtMost(room)
                    takenByScope[storageKey] = take
                    countByMenu[menu] = soFar + take
                }
            }
            if (countByMenu.isEmpty()) return

            val counts = JSONObject()
            for ((menu, n) in countByMenu) counts.put(menu, n)
            val body = JSONObject().put("counts", counts)
            val sent = try {
                ServerApi(ai).request("/v1/usage/menus", "POST", body)
                // Any success clears a previous session-expired mark.
                AccountSession.markSessionExpired(app, false)
                true
            } catch (error: ServerException) {
                // 401 이면 세션 만료만 표시하고, 큐는 보존합니다.
                if (error.status == 401) AccountSession.markSessionExpired(app, true)
                false
            } catch (e: Exception) { false }

            // 성공한 만큼만 디스크에서 지웁니다 — flush 도중 병행으로 들어온 새
            // 적재분이 다음 사이클까지 보존되어야 하기 때문입니다(빈 큐면 키 제거).
            if (sent) {
                synchronized(lock) {
                    val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    for ((key, n) in takenByScope) {
                        val current = prefs.getInt(key, 0)
                        // Subtract from the value read now, not the one read before sending, so
                        // records added during the request survive. For example, 700 queued, 500
                        // taken, 30 added meanwhile: 730 − 500 leaves 230.
                        val remaining = current - n
                        if (remaining > 0) editor.putInt(key, remaining)
                        else editor.remove(key)
                    }
                    editor.apply()
                }
            }
        }
    }
}
