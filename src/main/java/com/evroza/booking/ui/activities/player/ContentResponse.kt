package com.evroza.booking.ui.activities.player

import retrofit2.Response

/**
 * Fetches the check-content response for this screen's hex code.
 */
internal suspend fun PlayerScreenViewModel.fetchContentResponse(): Response<String> =
    mService.getCheckContent(hexCode)
