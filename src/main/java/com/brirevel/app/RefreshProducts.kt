/*
 * Loads products on the IO dispatcher and publishes them to the model, or sets an error message if
 * loading throws.
 */
package com.brirevel.app

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshProducts(app: Application, scope: String, model: AppViewModel) {
    runCatching {
        withContext(Dispatchers.IO) {
            RefreshTask(model, app, scope).run()
        }
    }.onSuccess { products ->
        // Ignore results that arrive after the account scope has changed
        if (scope == AccountSession.scope(app)) {
            model.products = products
        }
    }.onFailure {
        model.error = "보관함을 불러오지 못했습니다."
    }
}
