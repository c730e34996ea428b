/*
 * Holds a signed-in account's identity, token expiry and linked social providers, with helpers
 * that compare provider names case-insensitively.
 */
package com.brirevel.app

data class AccountProfile(
    val id: String,
    val name: String,
    val email: String,
    val expiresAt: Long,
    val provider: String = "GOOGLE",
    val linkedProviders: List<LinkedSocialAccount> = emptyList()
) {
    val displayIdentity: String
        get() = email

    /**
     * Any provider other than NAVER or KAKAO, in any letter case, falls back to the Google label.
     */
    val providerLabel: String
        get() = when (provider.uppercase()) {
            "NAVER" -> "네이버 연동"
            "KAKAO" -> "카카오 연동"
            else -> "Google 연동"
        }

    /**
     * The primary provider counts as linked even when linkedProviders omits it.
     */
    fun isProviderLinked(p: String): Boolean {
        return linkedProviders.any { it.provider.equals(p, ignoreCase = true) } || provider.equals(p, ignoreCase = true)
    }

    fun getLinkedAccount(p: String): LinkedSocialAccount? {
        return linkedProviders.find { it.provider.equals(p, ignoreCase = true) }
    }
}
