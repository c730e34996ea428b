package com.brirevel.app

/** One sign-in provider linked to the account, as the server lists it in `linkedProviders`. */
data class LinkedSocialAccount(
    val provider: String,
    val email: String,
    val name: String,
    val linkedAt: Long,
)
