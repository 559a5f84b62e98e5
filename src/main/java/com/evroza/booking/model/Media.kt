/*
 * Serializable pairing of player settings and content, both defaulting to empty.
 */
package com.evroza.booking.model

import java.io.Serializable

data class Media(
    var playerData: PlayerData = PlayerData(),
    var content: Content = Content(),
) : Serializable
