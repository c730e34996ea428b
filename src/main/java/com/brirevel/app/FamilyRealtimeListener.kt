package com.brirevel.app

/**
 * 가족 보관함 변경 감지를 위한 콜백 인터페이스.
 * UI 갱신 및 상태바 알림 표시에 사용.
 */
interface FamilyRealtimeListener {
    /**
     * 가족 내 누군가 활동(합류/소비/탈퇴/갱신)한 경우 호출.
     * @param userName 활동한 가족 구성원 이름
     * @param action 활동 유형 (예: "JOIN", "USED", "LEAVE")
     * @param productName 제품 이름
     */
    fun onFamilyActivity(userName: String, action: String, productName: String)

    /**
     * 가족 보관함에 변경이 발생했을 때 (추가/삭제/소비 등).
     * UI 새로고침이 필요할 때 호출.
     */
    fun onInventoryUpdated()

    /** 가족 이름/코드 등 공유 메타데이터 변경 시 호출 (UI 새로고침 용도) */
    fun onFamilyMetaChanged() {}
}
