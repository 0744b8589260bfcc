/*
 * Gives the current instant cut to whole seconds, so every stamp has one length and compares as
 * plain text.
 */
package com.evvario.blacklist

import java.time.Instant
import java.time.temporal.ChronoUnit

object TimeUtils {
    /**
     * The current time in UTC to the second, ISO-8601 (e.g. "2024-01-31T12:00:00Z").
     */
    fun currentUtcTime(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
}
