/*
 * Builds the home-screen widget's RemoteViews from stored products and pushes them to every placed
 * widget instance. Callers use requestUpdate or requestInteractiveRefresh, which queue the work on
 * one background thread. That thread runs updateNow, which loads, filters and sorts products, then
 * buildViews, which fills the header, buttons, up to five rows and the footer. The five id arrays
 * are indexed in step, so row i always uses the i-th entry of each. Click targets are
 * PendingIntents that either broadcast a refresh to the provider or start MainActivity with
 * extras.
 */
package com.brirevel.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors

/**
 * 홈 화면 위젯(widget_expiry_list)을 그린다: 기한이 가장 가까운 보관 중 제품 5개, 없으면 빈 안내.
 * 새로고침은 ExpiryWidgetProvider.ACTION_WIDGET_REFRESH, 추가와 항목 탭은 앱을 연다.
 */
object ExpiryWidgetUpdater {
    /**
     * Must not exceed the length of each id array below, because buildViews indexes them from 0
     * until MAX_ROWS and a larger value would throw ArrayIndexOutOfBoundsException.
     */
    private const val MAX_ROWS = 5

    // Repository writes ask for an update from any thread; reading and drawing run here, in order.
    private val executor = Executors.newSingleThreadExecutor { task -> Thread(task, "expiry-widget").apply { isDaemon = true } }

    private val rowIds = intArrayOf(R.id.widget_row_0, R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3, R.id.widget_row_4)
    private val emojiIds = intArrayOf(R.id.widget_emoji_0, R.id.widget_emoji_1, R.id.widget_emoji_2, R.id.widget_emoji_3, R.id.widget_emoji_4)
    private val nameIds = intArrayOf(R.id.widget_name_0, R.id.widget_name_1, R.id.widget_name_2, R.id.widget_name_3, R.id.widget_name_4)
    private val metaIds = intArrayOf(R.id.widget_meta_0, R.id.widget_meta_1, R.id.widget_meta_2, R.id.widget_meta_3, R.id.widget_meta_4)
    private val ddayIds = intArrayOf(R.id.widget_dday_0, R.id.widget_dday_1, R.id.widget_dday_2, R.id.widget_dday_3, R.id.widget_dday_4)

    /** Redraws the given widgets (all of them when null) off the calling thread, then runs [onComplete]. */
    fun requestUpdate(context: Context, appWidgetIds: IntArray? = null, onComplete: (() -> Unit)? = null) {
        // The application context is captured so the queued task keeps no reference to a
        // short-lived caller.
        val app = context.applicationContext
        executor.execute {
            try {
                updateNow(app, appWidgetIds)
            } catch (_: Exception) {
                // A failed read leaves the last drawn widget in place.
            } finally {
                // finally runs the callback after both success and failure, so a caller waiting on
                // onComplete is always released.
                onComplete?.invoke()
            }
        }
    }

    /** The refresh button: shows the spinner in place of the button, then redraws every widget. */
    fun requestInteractiveRefresh(context: Context, onComplete: (() -> Unit)? = null) {
        val app = context.applicationContext
        val manager = AppWidgetManager.getInstance(app)
        val ids = widgetIds(app, manager)
        if (ids.isNotEmpty()) {
            // This partial update changes only two visibilities on the widget already shown; the
            // full update that follows sets the button visible and the spinner gone again.
            val busy = RemoteViews(app.packageName, R.layout.widget_expiry_list).apply {
                setViewVisibility(R.id.widget_btn_refresh, View.INVISIBLE)
                setViewVisibility(R.id.widget_refresh_progress, View.VISIBLE)
            }
            ids.forEach { manager.partiallyUpdateAppWidget(it, busy) }
        }
        // ids may be empty here; updateNow then returns at once, and onComplete still runs.
        requestUpdate(app, ids, onComplete)
    }

    /** Reads the current account's products and redraws the widgets on this thread. */
    fun updateNow(context: Context, appWidgetIds: IntArray? = null) {
        val app = context.applicationContext
        val manager = AppWidgetManager.getInstance(app)
        val ids = appWidgetIds ?: widgetIds(app, manager)
        if (ids.isEmpty()) return
        // use closes the repository once all() returns. dedupeActive runs before the ACTIVE
        // filter, and ties in ExpiryComparator are broken by name, giving buildViews its
        // soonest-first order.
        val items = Repository(app).use { it.all() }
            .dedupeActive()
            .filter { it.status == ItemStatus.ACTIVE }
            .sortedWith(ExpiryComparator().thenBy { it.name })
        val views = buildViews(app, items)
        ids.forEach { manager.updateAppWidget(it, views) }
    }

    private fun widgetIds(context: Context, manager: AppWidgetManager): IntArray =
        manager.getAppWidgetIds(ComponentName(context, ExpiryWidgetProvider::class.java))

    /** [items] are the active products, soonest first. */
    fun buildViews(context: Context, items: List<Product>, today: LocalDate = LocalDate.now()): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_expiry_list)
        // The count covers every item, not only the five shown, and includes expired ones because
        // negative days are also <= 3. Example: days of -1, 2 and 10 give "임박 2개".
        val urgentCount = items.count { it.daysLeft(today) <= 3 }
        views.setTextViewText(R.id.widget_status_pill, if (urgentCount > 0) "임박 ${urgentCount}개" else "여유 있어요")
        views.setInt(
            R.id.widget_status_pill, "setBackgroundResource",
            if (urgentCount > 0) R.drawable.bg_widget_pill_alert else R.drawable.bg_widget_pill_safe
        )
        views.setTextViewText(R.id.widget_updated_at, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")) + " 기준")
        // These undo the spinner state set by requestInteractiveRefresh, because updateAppWidget
        // replaces that partial busy state with these views.
        views.setViewVisibility(R.id.widget_btn_refresh, View.VISIBLE)
        views.setViewVisibility(R.id.widget_refresh_progress, View.GONE)

        views.setOnClickPendingIntent(
            R.id.widget_btn_refresh,
            PendingIntent.getBroadcast(
                context, 0,
                Intent(context, ExpiryWidgetProvider::class.java).setAction(ExpiryWidgetProvider.ACTION_WIDGET_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        views.setOnClickPendingIntent(
            R.id.widget_btn_add,
            openApp(context, 1, appIntent(context).putExtra(ExpiryWidgetProvider.EXTRA_OPEN_QUICK_REGISTER, true))
        )
        views.setOnClickPendingIntent(R.id.widget_root, openApp(context, 2, appIntent(context)))

        // shown holds at most five items; when it is empty, the list container and every row are
        // hidden and the empty message is shown.
        val shown = items.take(MAX_ROWS)
        views.setViewVisibility(R.id.widget_list_container, if (shown.isEmpty()) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.widget_empty_container, if (shown.isEmpty()) View.VISIBLE else View.GONE)
        if (shown.isEmpty()) {
            views.setTextViewText(R.id.widget_empty_title, "보관 중인 제품이 없어요")
            views.setTextViewText(R.id.widget_empty_subtitle, "추가를 눌러 제품을 등록해 보세요")
        }
        // Slots past shown.size are set to GONE explicitly rather than left at their layout
        // default.
        for (i in 0 until MAX_ROWS) {
            val p = shown.getOrNull(i)
            views.setViewVisibility(rowIds[i], if (p == null) View.GONE else View.VISIBLE)
            if (p == null) continue
            val days = p.daysLeft(today)
            views.setTextViewText(emojiIds[i], ProductSubCategories.emojiFor(p.subCategory, p.category))
            views.setTextViewText(nameIds[i], p.name)
            views.setTextViewText(
                metaIds[i],
                "${p.storage.label} · ${p.dateKind.label} ${p.expiry.format(DateTimeFormatter.ofPattern("M/d"))}"
            )
            views.setTextViewText(ddayIds[i], ddayText(days))
            views.setInt(rowIds[i], "setBackgroundResource", rowBackground(days))
            views.setInt(ddayIds[i], "setBackgroundResource", badgeBackground(days))
            // Request codes 10 to 14 keep each row's product id extra apart from the others and
            // from codes 1 to 3, which the add button, root and footer use.
            views.setOnClickPendingIntent(
                rowIds[i],
                openApp(context, 10 + i, appIntent(context).putExtra(ExpiryWidgetProvider.EXTRA_OPEN_PRODUCT_DETAIL_ID, p.id))
            )
        }
        // Example: 8 items show 5 rows and "외 3개 더 보기"; with 5 or fewer items the footer row is
        // hidden and has no click target.
        val more = items.size - shown.size
        views.setViewVisibility(R.id.widget_footer_row, if (more > 0) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.widget_footer_more, if (more > 0) "외 ${more}개 더 보기" else "")
        if (more > 0) views.setOnClickPendingIntent(R.id.widget_footer_more, openApp(context, 3, appIntent(context)))
        return views
    }

    /**
     * Negative days count time past the date: -2 gives "D+2", 0 gives "D-Day" and 4 gives "D-4".
     */
    private fun ddayText(days: Int): String = when {
        days < 0 -> "D+${-days}"
        days == 0 -> "D-Day"
        else -> "D-$days"
    }

    /**
     * Checks run in order, so 0 to 3 days is urgent, 4 to 7 is watch and above 7 is safe;
     * badgeBackground adds a separate case for today.
     */
    private fun rowBackground(days: Int): Int = when {
        days < 0 -> R.drawable.bg_widget_row_expired
        days <= 3 -> R.drawable.bg_widget_row_urgent
        days <= 7 -> R.drawable.bg_widget_row_watch
        else -> R.drawable.bg_widget_row_safe
    }

    private fun badgeBackground(days: Int): Int = when {
        days < 0 -> R.drawable.bg_widget_badge_expired
        days == 0 -> R.drawable.bg_widget_badge_today
        days <= 3 -> R.drawable.bg_widget_badge_urgent
        days <= 7 -> R.drawable.bg_widget_badge_watch
        else -> R.drawable.bg_widget_badge_safe
    }

    /**
     * NEW_TASK is required to start an activity from a context that is not an activity. CLEAR_TOP
     * removes activities above an existing MainActivity so that it receives this intent.
     */
    private fun appIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    // Each button and row has its own request code so their extras do not overwrite one another.
    private fun openApp(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
