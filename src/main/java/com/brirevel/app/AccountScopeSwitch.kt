/*
 * Moves the view model to the scope AccountSession now reports, dropping any in-flight analysis
 * and scope-bound state, then reloads products and AI settings.
 */
package com.brirevel.app

/**
 * 계정 범위를 교체한다.
 */
internal class AccountScopeSwitch(private val viewModel: AppViewModel) {

    suspend fun run() {
        val next = AccountSession.scope(viewModel.getApplication())
        if (next == viewModel.activeScope) return
        viewModel.analysisAttempt += 1
        viewModel.analysisJob?.cancel()
        viewModel.busy = false
        viewModel.analysis = null
        viewModel.analysisProblem = null
        // Drafts are cleared only when leaving a non-guest scope, so a guest draft survives the
        // switch.
        if (viewModel.activeScope != "guest") {
            viewModel.clearDraft()
        }
        viewModel.activeScope = next
        viewModel.products = emptyList()
        viewModel.refresh()
        viewModel.refreshAiSettings()
    }
}
