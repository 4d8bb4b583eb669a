/*
 * Posts a JSON request to a session endpoint and turns the JSON answer into an offline license
 * session: its policy, its license server and authorization header, and its player branding. The
 * request holds the content id, operation, optional license id and device capabilities.
 * createOfflineLicenseSession builds the body on the caller's thread, then hands the HTTP exchange
 * and parsing to a single-thread executor. The callback there receives either the session or the
 * thrown error, wrapped in a Result. Network failures, error statuses and unreadable answers each
 * become a PlaybackSessionException with its own code, and close stops the executor from taking
 * further requests.
 */
package com.bradavio.drmx.player

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * code is either taken from the server's error body or is one of this client's fixed values, such
 * as playback_session_unreachable or playback_session_http_<status>.
 */
class PlaybackSessionException(
    val code: String,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)

internal fun interface OfflineLicenseSessionCallback {
    fun complete(result: Result<OfflineLicenseSession>)
}

/**
 * Built only from a 2xx answer; every field except playerBranding must be present in the JSON.
 */
internal data class OfflineLicenseSession(
    val offlineLicenseId: String,
    val contentId: String,
    val manifestUrl: String,
    val policy: OfflineLicensePolicy,
    val drm: OfflineLicenseDrm,
    val playerBranding: PlayerBranding
)

/**
 * licenseDurationSeconds is null only when the answer has no such key at all.
 */
internal data class OfflineLicensePolicy(
    val renewAllowed: Boolean,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val licenseDurationSeconds: Long?
)

internal data class OfflineLicenseDrm(val licenseServerUrl: String, val authorization: OfflineLicenseAuthorization)

internal data class OfflineLicenseAuthorization(val headerName: String, val scheme: String, val value: String)

/**
 * Requests offline license sessions from the DRM-X session server. Each request runs on this
 * client's own thread, and its callback completes there.
 */
class PlaybackSessionClient : AutoCloseable {
    /**
     * One thread serves every request of this client, so a second request waits until the first
     * post and its callback have finished.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Returns at once; only the network exchange and the callback run on the executor.
     */
    internal fun createOfflineLicenseSession(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        operation: OfflineLicenseOperation,
        offlineLicenseId: String?,
        customerAuthenticationHeaders: Map<String, String>,
        callback: OfflineLicenseSessionCallback
    ) {
        // JSONObject.put with a null value removes the key, so a null offlineLicenseId, Widevine
        // security level or application version is left out of the body rather than sent as JSON
        // null.
        val body = JSONObject()
            .put("contentId", contentId)
            .put("operation", operation.wireValue)
            .put("offlineLicenseId", offlineLicenseId)
            .put("capabilities", JSONObject()
                .put("clientPlatform", capabilities.clientPlatform)
                .put("supportedResolvers", JSONArray(capabilities.supportedResolvers))
                .put("supportedManifestTypes", JSONArray(capabilities.supportedManifestTypes))
                .put("maximumHeight", capabilities.maximumHeight)
                .put("hardwareDecoder", capabilities.hardwareDecoder)
                .put("offlineEnabled", capabilities.offlineEnabled)
                .put("widevineSecurityLevel", capabilities.widevineSecurityLevel)
                .put("applicationVersion", capabilities.applicationVersion)
                .put("appProfileVersion", capabilities.appProfileVersion))
        // After close, execute rejects the task with RejectedExecutionException on the caller's
        // thread, and this callback is never called.
        executor.execute {
            // runCatching turns any exception from post, including the PlaybackSessionException
            // values it throws, into a failed Result, so the callback sees every outcome.
            callback.complete(runCatching { post(endpoint, body.toString(), customerAuthenticationHeaders) })
        }
    }

    override fun close() {
        // shutdown still lets a queued or running request finish and complete its callback; only
        // new requests are refused.
        executor.shutdown()
    }

    /**
     * A non-2xx answer carries the server's code and message when its JSON body has them.
     */
    private fun post(endpoint: String, body: String, headers: Map<String, String>): OfflineLicenseSession {
        // Any IOException while connecting, writing or reading, including a timeout, becomes
        // playback_session_unreachable; only the status and body text leave this block.
        val (status, text) = try {
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                // Set before the caller's headers, so a caller header with the same name replaces
                // it.
                connection.setRequestProperty("Content-Type", "application/json")
                headers.forEach(connection::setRequestProperty)
                // Kotlin's toByteArray encodes the body as UTF-8.
                connection.outputStream.use { it.write(body.toByteArray()) }
                val status = connection.responseCode
                // An error status has its body on errorStream, which is null when there is none;
                // the text is then empty.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                status to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } finally {
                // Runs on success and on failure, after the body has been fully read.
                connection.disconnect()
            }
        } catch (error: IOException) {
            throw PlaybackSessionException(
                "playback_session_unreachable",
                "The playback session server could not be reached.",
                error
            )
        }
        // An empty body fails JSONObject; for example an HTTP 502 with no body ends as
        // playback_session_http_502.
        try {
            val json = JSONObject(text)
            if (status !in 200..299) {
                // An error answer without a code key throws JSONException and is handled below;
                // without a message, the message becomes "HTTP <status>".
                throw PlaybackSessionException(json.getString("code"), json.optString("message", "HTTP $status"))
            }
            return parseSession(json)
        } catch (error: JSONException) {
            throw PlaybackSessionException(
                if (status in 200..299) "playback_session_invalid" else "playback_session_http_$status",
                "The playback session server gave an unreadable answer (HTTP $status).",
                error
            )
        }
    }

    /**
     * The get methods throw JSONException when a key is absent or of the wrong type, so any
     * required field missing makes the whole answer unreadable.
     */
    private fun parseSession(json: JSONObject): OfflineLicenseSession {
        val policy = json.getJSONObject("policy")
        val trackTypes = policy.getJSONArray("allowedTrackTypes")
        val drm = json.getJSONObject("drm")
        val authorization = drm.getJSONObject("authorization")
        return OfflineLicenseSession(
            offlineLicenseId = json.getString("offlineLicenseId"),
            contentId = json.getString("contentId"),
            manifestUrl = json.getString("manifestUrl"),
            policy = OfflineLicensePolicy(
                renewAllowed = policy.getBoolean("renewAllowed"),
                maximumHeight = policy.getInt("maximumHeight"),
                allowedTrackTypes = List(trackTypes.length(), trackTypes::getString),
                licenseDurationSeconds = if (policy.has("licenseDurationSeconds")) {
                    // has is also true for a key holding JSON null, and getLong then throws
                    // JSONException.
                    policy.getLong("licenseDurationSeconds")
                } else {
                    null
                }
            ),
            drm = OfflineLicenseDrm(
                licenseServerUrl = drm.getString("licenseServerUrl"),
                authorization = OfflineLicenseAuthorization(
                    headerName = authorization.getString("headerName"),
                    scheme = authorization.getString("scheme"),
                    value = authorization.getString("value")
                )
            ),
            playerBranding = parsePlayerBranding(json.optJSONObject("playerBranding"))
        )
    }
}
