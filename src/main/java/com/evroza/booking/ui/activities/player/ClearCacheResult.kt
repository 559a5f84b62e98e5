package com.evroza.booking.ui.activities.player

import com.evroza.booking.repository.local.prefrences.BasePref

/**
 * Clears the cache.
 *
 * @return `true` if cache was cleared, `false` otherwise.
 */
 internal fun clearCacheResult(): Boolean {
    // clearCacheIfRequested calls this from the IO dispatcher.
    return BasePref.INSTANCE.clearCache(false)
}
