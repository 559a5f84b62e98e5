/*
 * Turns each Unit a flow emits into a watchdog ping on the view model.
 */
package com.evroza.booking.ui.activities.player

import kotlinx.coroutines.flow.FlowCollector

internal class PingCollector(private val viewModel: PlayerScreenViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.pingWatchdog()
    }
}
