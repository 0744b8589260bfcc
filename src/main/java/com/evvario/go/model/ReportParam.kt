/*
 * Serializable payload that groups one client id with a list of events.
 */
package com.evvario.go.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportParam(
    val clientId: String,
    val events: List<EventParam>
)
