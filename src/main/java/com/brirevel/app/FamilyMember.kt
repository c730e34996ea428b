package com.brirevel.app

// ──────────────────── 가족 구성원 데이터 모델 ────────────────────
data class FamilyMember(
    val userId: String,
    val name: String,
    val email: String,
    val role: String,
    val joinedAt: Long)
