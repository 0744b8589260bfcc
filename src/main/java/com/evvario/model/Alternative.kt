/*
 * Holds three string fields read from or written to JSON, two under snake_case key names.
 */
package com.evvario.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so JSON missing any of these keys still decodes.
 */
@Serializable
data class Alternative(
    @SerialName("app_name")
    val appName: String = "",
    val website: String = "",
    @SerialName("app_store_android")
    val appStoreAndroid: String = "",
)
