package com.brirevel.app

import java.time.LocalDate
import java.util.UUID

// 일괄 저장용 임시 데이터 모델
data class BatchDraftItem(
    val id: String = UUID.randomUUID().toString(),
    val frontPhoto: String = "",
    val datePhoto: String = "",
    val dateSkipped: Boolean = false, // 유통기한 사진 촬영을 건너뛴 상태
    val name: String = "",
    val subtitle: String = "",
    val subCategory: String = "",
    val category: Category = Category.FOOD,
    val storage: Storage = Storage.FRIDGE,
    val expiry: LocalDate? = null,
    val dateCandidates: List<LocalDate> = emptyList(),
    val dateKind: DateKind = DateKind.USE_BY,
    val quantity: Int = 1,
    val note: String = "",
    val isConfirmed: Boolean = false,
    val rawText: String = "",
    val warnings: List<String> = emptyList(),
    val barcode: String = "",
    val source: String = "",
    val isChild: Boolean = false,
    val timestamp: Long = System.currentTimeMillis() // 담은 시각(ms)
) {
    /**
     * This is true if either photo exists, so a draft with only a date photo also counts.
     */
    val hasPhoto: Boolean get() = frontPhoto.isNotBlank() || datePhoto.isNotBlank()
    
    // 2단계(유통기한 사진) 대기 상태 여부 (앞면 사진은 있고, 유통기한 사진은 아직 없고, 건너뛰기도 안 한 경우)
    fun isStep2Waiting(): Boolean = frontPhoto.isNotBlank() && datePhoto.isBlank() && !dateSkipped
    
    // 캡처가 완료되어 분석이 가능한 상태 (앞면 사진 있고 유통기한 사진 있거나 아예 패스한 경우)
    fun isCaptureComplete(): Boolean = frontPhoto.isNotBlank() && (datePhoto.isNotBlank() || dateSkipped)

    /**
     * Skipping the date photo doesn't relax this rule. An expiry date must still be set and
     * confirmed.
     */
    val isValid: Boolean
        get() = name.isNotBlank() && expiry != null && quantity in 1..9999 && isConfirmed
}
