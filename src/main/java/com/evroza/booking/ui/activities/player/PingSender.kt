package com.evroza.booking.ui.activities.player

import com.evroza.booking.util.CONSTANT
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits onto the collector every 10 seconds, indefinitely.
 */
internal suspend fun FlowCollector<Unit>.pingSender() {
    while (true) {
        this.emit(Unit)
        // The emit comes before the delay, so the first ping is immediate.
        delay(CONSTANT.WATCH_DOG_TIMEOUT)
    }
}
