package com.evroza.booking.ui.activities.player

import retrofit2.Response

/**
 * Fetches the view-screen response for this screen's hex code.
 */
internal suspend fun PlayerScreenViewModel.fetchViewScreen(): Response<String> =
    mService.getViewScreen(hexCode)
