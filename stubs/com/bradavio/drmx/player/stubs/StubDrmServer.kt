// Stand-in for the DRM-X playback-session server, the WisePlay license server, the device
// provisioning server and the content (DASH manifest) host, which can't be had here. One JDK
// HttpServer on 127.0.0.1 at a free port; it computes its answers from the request and its own
// catalogue. Started in-process by the tests and the example.
package com.bradavio.drmx.player.stubs

import androidx.media3.extractor.mp4.PsshAtomUtil
import com.bradavio.drmx.player.MovieStudioWisePlay
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** One content of the catalogue: the policy a session grants for it and its player branding. */
data class StubContent(
    val maximumHeight: Int = 1080,
    val allowedTrackTypes: List<String> = listOf("video", "audio"),
    val licenseDurationSeconds: Long? = 3600,
    val renewAllowed: Boolean = true,
    val playerBranding: JSONObject? = null
)

/** The answer a provisioning server gives to a device's provisioning request. */
fun provisioningAnswer(request: String): String =
    MessageDigest.getInstance("SHA-256").digest("provisioned:$request".toByteArray())
        .joinToString("") { "%02x".format(it) }

/** The key ids a content's manifest names and its licenses carry. */
fun contentKeyIds(contentId: String): List<UUID> = listOf(UUID.nameUUIDFromBytes("key:$contentId".toByteArray()))

/**
 * A customer is named by the X-Customer header or the endpoint's customer query parameter.
 * ACQUIRE gives the same offlineLicenseId for a customer and content until it is released.
 */
class StubDrmServer(
    val catalogue: MutableMap<String, StubContent>,
    private val customers: Set<String>
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    val sessionEndpoint = "$baseUrl/session"
    /** Offline license ids by "customer/contentId". */
    val offlineLicenseIds = ConcurrentHashMap<String, String>()
    private val grants = ConcurrentHashMap<String, Pair<String, StubContent>>()
    @Volatile
    var lastProvisioningHeaders: Headers? = null

    init {
        server.createContext("/session") { exchange -> answer(exchange) { session(exchange) } }
        server.createContext("/license") { exchange -> answer(exchange) { license(exchange) } }
        server.createContext("/manifest/") { exchange -> answer(exchange) { manifest(exchange) } }
        server.createContext("/provision") { exchange -> answer(exchange) { provision(exchange) } }
        server.start()
        System.setProperty(PROVISIONING_URL_PROPERTY, "$baseUrl/provision?device=stand-in")
    }

    override fun close() = server.stop(0)

    private fun session(exchange: HttpExchange): Pair<Int, String> {
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val customer = exchange.requestHeaders.getFirst("X-Customer") ?: query(exchange)["customer"]
        if (customer !in customers) return error(401, "unknown_customer", "This customer is not accepted.")
        val contentId = request.getString("contentId")
        val content = catalogue[contentId] ?: return error(404, "unknown_content", "No such content.")
        val key = "$customer/$contentId"
        val operation = request.getString("operation")
        val offlineLicenseId = if (operation == "acquire") {
            offlineLicenseIds.getOrPut(key) { UUID.randomUUID().toString() }
        } else {
            offlineLicenseIds[key]?.takeIf { it == request.optString("offlineLicenseId") }
                ?: return error(409, "unknown_offline_license", "This offline license is not issued.")
        }
        if (operation == "release") offlineLicenseIds.remove(key)
        val height = minOf(content.maximumHeight, request.getJSONObject("capabilities").getInt("maximumHeight"))
        val token = UUID.randomUUID().toString()
        grants[token] = contentId to content
        val policy = JSONObject()
            .put("renewAllowed", content.renewAllowed)
            .put("maximumHeight", height)
            .put("allowedTrackTypes", JSONArray(content.allowedTrackTypes))
            .put("licenseDurationSeconds", content.licenseDurationSeconds)
        val drm = JSONObject()
            .put("licenseServerUrl", "$baseUrl/license")
            .put("authorization", JSONObject().put("headerName", "Authorization").put("scheme", "Bearer").put("value", token))
        return 200 to JSONObject()
            .put("offlineLicenseId", offlineLicenseId)
            .put("contentId", contentId)
            .put("manifestUrl", "$baseUrl/manifest/$contentId.mpd")
            .put("policy", policy)
            .put("drm", drm)
            .put("playerBranding", content.playerBranding)
            .toString()
    }

    /** Offline and renewal requests get the bound policy's durations; release requests an acknowledgement. */
    private fun license(exchange: HttpExchange): Pair<Int, String> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (contentId, content) = grants[token] ?: return error(403, "invalid_token", "The license token is not valid.")
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        if (request.getString("type") == "release") {
            return 200 to JSONObject().put("released", request.getString("keySetId")).toString()
        }
        val keyIds = request.getJSONArray("keyIds")
        if (List(keyIds.length(), keyIds::getString) != contentKeyIds(contentId).map(UUID::toString)) {
            return error(403, "wrong_keys", "These keys do not belong to the licensed content.")
        }
        val duration = content.licenseDurationSeconds ?: 0L
        return 200 to JSONObject()
            .put("keyIds", keyIds)
            .put("licenseDurationSeconds", duration)
            .put("playbackDurationSeconds", duration)
            .toString()
    }

    private fun manifest(exchange: HttpExchange): Pair<Int, String> {
        val contentId = exchange.requestURI.path.removePrefix("/manifest/").removeSuffix(".mpd")
        val content = catalogue[contentId] ?: return error(404, "unknown_content", "No such content.")
        val pssh = PsshAtomUtil.buildPsshAtom(MovieStudioWisePlay.uuid, contentKeyIds(contentId).toTypedArray(), null)
        return 200 to """<?xml version="1.0" encoding="UTF-8"?>
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:cenc="urn:mpeg:cenc:2013" type="static"
                 mediaPresentationDuration="PT60S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">
              <Period>
                <AdaptationSet contentType="video" mimeType="video/mp4">
                  <ContentProtection schemeIdUri="urn:uuid:${MovieStudioWisePlay.uuid}">
                    <cenc:pssh>${Base64.getEncoder().encodeToString(pssh)}</cenc:pssh>
                  </ContentProtection>
                  <Representation id="video" bandwidth="2000000" codecs="avc1.64001f"
                                  height="${content.maximumHeight}"><BaseURL>$contentId.mp4</BaseURL></Representation>
                </AdaptationSet>
              </Period>
            </MPD>"""
    }

    /** The signed request comes in the query, as a device's default route sends it, or as the body. */
    private fun provision(exchange: HttpExchange): Pair<Int, String> {
        lastProvisioningHeaders = exchange.requestHeaders
        val request = query(exchange)["signedRequest"] ?: exchange.requestBody.readBytes().decodeToString()
        return 200 to provisioningAnswer(request)
    }

    private fun answer(exchange: HttpExchange, handler: () -> Pair<Int, String>) {
        val (status, body) = runCatching(handler).getOrElse { error(400, "bad_request", it.toString()) }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(status: Int, code: String, message: String) =
        status to JSONObject().put("code", code).put("message", message).toString()

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    companion object {
        /** The setting that points the device's default provisioning URL at this machine. */
        const val PROVISIONING_URL_PROPERTY = "drmx.stub.provisioningUrl"
    }
}
