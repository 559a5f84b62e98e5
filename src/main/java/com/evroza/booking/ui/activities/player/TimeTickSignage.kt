package com.evroza.booking.ui.activities.player

/**
 * Restarts the signage on a time tick.
 */
internal fun PlayerScreenViewModel.timeTickSignage() {
    // Runs on every tick, so startSignage must tolerate being called repeatedly.
    startSignage("time tick !!")
}
