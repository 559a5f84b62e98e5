/*
 * Wraps a single ScheduledContent value as one section.
 */
package com.evroza.booking.schedule

data class Section (val scheduledContent: ScheduledContent)
