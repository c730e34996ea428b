/*
 * Forwards widget events to ExpiryWidgetUpdater and holds each broadcast open until the updater's
 * callback runs. Each handled event takes a PendingResult from goAsync and passes a lambda that
 * finishes it. The events are periodic updates, size or option changes, the custom refresh action,
 * and clock, date or time-zone changes. Refresh requests go to requestInteractiveRefresh, and
 * every other event goes to requestUpdate.
 */
package com.brirevel.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

class ExpiryWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync lets the updater keep working after onUpdate returns, and runCatching stops an
        // exception thrown by finish from escaping the callback.
        val pending = goAsync()
        ExpiryWidgetUpdater.requestUpdate(context, appWidgetIds) {
            runCatching { pending.finish() }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val pending = goAsync()
        // Only the widget whose options changed is passed.
        ExpiryWidgetUpdater.requestUpdate(context, intArrayOf(appWidgetId)) {
            runCatching { pending.finish() }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive routes the standard widget broadcasts to onUpdate and the other
        // callbacks, so this when handles only the extra actions.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_WIDGET_REFRESH -> {
                val pending = goAsync()
                ExpiryWidgetUpdater.requestInteractiveRefresh(context) {
                    runCatching { pending.finish() }
                }
            }

            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED -> {
                val pending = goAsync()
                // No IDs are passed here, because a clock change affects the day counts on every
                // widget.
                ExpiryWidgetUpdater.requestUpdate(context) {
                    runCatching { pending.finish() }
                }
            }
        }
    }

    companion object {
        const val ACTION_WIDGET_REFRESH = "com.brirevel.app.ACTION_WIDGET_REFRESH"
        const val EXTRA_OPEN_QUICK_REGISTER = "widget_open_quick_register"
        const val EXTRA_OPEN_PRODUCT_DETAIL_ID = "widget_open_product_detail_id"
    }
}
