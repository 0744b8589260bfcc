/*
 * A plain JVM test, without Robolectric, of the JSON models under kotlinx.serialization's default
 * Json. It checks that absent optional fields take defaults and that absent required fields throw.
 * It also checks that a new EventParam is stamped by TimeUtils' clock and that a ReportParam
 * survives an encode and decode round trip.
 */
package com.leaf.and.aleaf

import com.evvario.blacklist.TimeUtils
import com.evvario.go.model.EventParam
import com.evvario.go.model.ReportParam
import com.evvario.go.model.RequestResult
import com.evvario.go.model.VerifyResult
import com.evvario.model.Alternative
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    @Test
    fun modelsDecodeAndEncodeAsTheirCommentsSay() {
        // Fields absent from the JSON are expected to decode as empty strings.
        assertEquals(Alternative("", "https://a.example", ""), Json.decodeFromString<Alternative>("""{"website":"https://a.example"}"""))
        assertEquals(Alternative("A", "", "store"), Json.decodeFromString<Alternative>("""{"app_name":"A","app_store_android":"store"}"""))
        // Even with these three fields a RequestResult is expected to fail, so it needs some other
        // required field.
        assertThrows(SerializationException::class.java) {
            Json.decodeFromString<RequestResult>("""{"timestamp":"t","domainName":"d","message":"m"}""")
        }
        assertThrows(SerializationException::class.java) { Json.decodeFromString<VerifyResult>("""{"timestamp":"t"}""") }

        val before = TimeUtils.currentUtcTime()
        val event = EventParam("https://a.example", EventParam.CLICK_TO_CONNECT)
        // The stamps are compared as strings, which works because currentUtcTime gives text of one
        // length, where string order is time order.
        assertTrue(event.utcTime >= before && event.utcTime <= TimeUtils.currentUtcTime())
        val decoded = Json.decodeFromString<EventParam>("""{"url":"u","source":3,"utcTime":"2020-01-01T00:00:00Z"}""")
        assertEquals("2020-01-01T00:00:00Z", decoded.utcTime)

        val report = ReportParam("client", listOf(decoded))
        assertEquals(report, Json.decodeFromString<ReportParam>(Json.encodeToString(report)))
        // An empty events list decodes, but a missing one throws below, so events has no default.
        assertEquals(emptyList<EventParam>(), Json.decodeFromString<ReportParam>("""{"clientId":"c","events":[]}""").events)
        assertThrows(SerializationException::class.java) { Json.decodeFromString<ReportParam>("""{"clientId":"c"}""") }
    }
}
