/*
 * Declares an empty internal class with no members or behavior.
 */
package com.evroza.booking.receiver

internal class NetworkMonitoringExternalSyntheticApiModelOutline0
