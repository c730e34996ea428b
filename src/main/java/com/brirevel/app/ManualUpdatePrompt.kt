package com.brirevel.app

/** 업데이트 안내 팝업에 필요한 정보 */
data class ManualUpdatePrompt(
    val isForced: Boolean,
    val isPlayStoreInstall: Boolean,
    val targetVersionCode: Int,
    val notice: String
)
