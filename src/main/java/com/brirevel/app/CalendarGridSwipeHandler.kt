/*
 * Turns a horizontal drag into month navigation: drag deltas are summed while the pointer moves,
 * and on release a total reaching the threshold calls goToMonth with the adjacent month.
 */
package com.brirevel.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.YearMonth

class CalendarGridSwipeHandler(
    private val swipeThresholdPx: Float,
    private val goToMonth: (YearMonth) -> Unit,
    private val month: YearMonth
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Signed running total in pixels; with a threshold of 100, a total of -120 at release goes
        // to the next month, while 60 changes nothing.
        var dragTotal = 0f
        detectHorizontalDragGestures(
            onDragStart = { dragTotal = 0f },
            onDragEnd = {
                // Swiping left moves to the next month, swiping right to the previous one
                if (dragTotal <= -swipeThresholdPx) goToMonth(month.plusMonths(1))
                else if (dragTotal >= swipeThresholdPx) goToMonth(month.minusMonths(1))
                dragTotal = 0f
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                dragTotal += dragAmount
            }
        )
    }
}
