package com.evroza.booking.ui.activities.player

import com.evroza.booking.util.AppUtils

/**
 * Suspending connectivity check delegating to `AppUtils.isNetworkAvailable`.
 */
internal suspend fun checkNetworkAvailable(): Boolean = AppUtils.isNetworkAvailable()
