/*
 * Three item states, each with a fixed display label.
 */
package com.brirevel.app

enum class ItemStatus(val label: String) {
    ACTIVE("보관 중"),
    USED("사용 완료"),
    DISCARDED("폐기")
}
