/*
 * Serializable event record with a URL, an integer source code and a UTC time string.
 */
package com.evvario.go.model

import com.evvario.blacklist.TimeUtils
import kotlinx.serialization.Serializable

@Serializable
data class EventParam(
    val url: String,
    val source: Int,
    val utcTime: String = TimeUtils.currentUtcTime()
) {

    companion object {
        const val NONE = 0
        const val OPEN_LANDING_PAGE = 1
        const val OPEN_MINI_VIEW_NEWS = 2
        const val CLICK_NEWS = 3
        const val CLICK_TO_CONNECT = 4
        const val CLICK_TO_DISCONNECT = 5
    }
}
