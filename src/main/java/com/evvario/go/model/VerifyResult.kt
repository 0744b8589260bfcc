/*
 * Serializable result that carries only a timestamp string and a message.
 */
package com.evvario.go.model

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResult(
    val timestamp: String,
    val message: String
)
