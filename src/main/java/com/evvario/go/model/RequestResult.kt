/*
 * Serializable result with a timestamp, a domain name, a message and a response status code.
 */
package com.evvario.go.model

import kotlinx.serialization.Serializable

@Serializable
data class RequestResult(
    val timestamp: String,
    val domainName: String,
    val message: String,
    val responseStatusCode: Int
)
