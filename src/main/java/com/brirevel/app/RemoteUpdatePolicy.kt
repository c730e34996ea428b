/*
 * Holds app version thresholds and a notice text, each with defaults.
 */
package com.brirevel.app

data class RemoteUpdatePolicy(
    val minVersionCode: Int = 1,
    val latestVersionCode: Int = 0,
    val updateNotice: String = "",
)
