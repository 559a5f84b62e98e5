package com.evroza.booking.util

/**
 * Each name is used as a string through toString(), so renaming a constant changes the stored keys
 * and matched layout values.
 */
enum class CONSTANT {
    code, screenlist, connected, landscape_main_footer, landscape_split_horizontally, playlist, channels;

    companion object {
        /** Watchdog ping interval, ms. */
        const val WATCH_DOG_TIMEOUT = 10_000L

        /** Content poll interval, ms: 15 minutes. */
        const val SCREEN_INFO_FREQUENCY = 900_000
    }
}
