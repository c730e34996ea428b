/*
 * Sends a DELETE to the base path and returns whether it succeeded. Cancellation is rethrown so
 * callers still see it, and any other exception gives false.
 */
package com.brirevel.app

import java.util.concurrent.CancellationException

internal suspend fun revokeAccess(config: AiConnection): Boolean {
    return try {
        ServerApi(config).request("", "DELETE")
        true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        false
    }
}
