package com.evroza.booking.util

/**
 * Each name is used as a string through toString(), so renaming a constant changes the stored keys
 * and matched layout values.
 */
enum class CONSTANT {
    code, screenlist, connected, landscape_main_footer, landscape_split_horizontally, playlist, channels
}
