/*
 * Kinds of product date, each paired with a Korean display label.
 */
package com.brirevel.app

enum class DateKind(val label: String) {
    USE_BY("소비기한"),
    BEST_BEFORE("유통기한"),
    EXPIRY("사용기한"),
    MANUFACTURED("제조일자");
}
