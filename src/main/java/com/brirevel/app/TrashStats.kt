package com.brirevel.app

/**
 * Summary of trash items from calculateStats; counts are entries, not quantity.
 */
data class TrashStats(
    val totalCount: Int,
    val totalQuantity: Int,
    val deletedBeforeExpiry: Int,   // 사용완료 처리 (만료 전 삭제)
    val deletedAfterExpiry: Int,    // 폐기 처리 (만료 후 삭제)
    val categoryCounts: Map<Category, Int>,
    val estimatedLoss: Int,         // 삭제 항목 전체의 예상 손실 금액
    val topDeletedProducts: List<Pair<String, Int>>
)
