/*
 * Persists offline license metadata as JSON strings in a private SharedPreferences file chosen by
 * namespace. Each record's key is a prefix plus the URL-safe Base64 of its content id, so there is
 * one record per content id and put replaces it. Reads decode leniently and skip malformed
 * records, while writes commit synchronously and throw IllegalStateException on failure. All
 * public methods synchronize on the store instance.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

internal class OfflineLicenseStore(context: Context, namespace: String) {
    private val preferences: SharedPreferences

    init {
        // A blank namespace throws IllegalArgumentException.
        require(namespace.isNotBlank())
        // "default" keeps the v1 file name; any other namespace is hashed to SHA-256 hex, giving a
        // fixed-length, file-safe name that keeps namespaces apart.
        val fileName = if (namespace == "default") {
            "com.bradavio.drmx.offline.licenses.v1"
        } else {
            val digest = MessageDigest.getInstance("SHA-256").digest(namespace.toByteArray()).joinToString("") {
                "%02x".format(it)
            }
            "com.bradavio.drmx.offline.licenses.v2.$digest"
        }
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    /**
     * Returns null when the record is missing or cannot be decoded.
     */
    @Synchronized
    fun get(contentId: String): StoredOfflineLicense? =
        preferences.getString(key(contentId), null)?.let(::decode)

    /**
     * The prefix filter skips unrelated keys, and results come back ordered by content id.
     */
    @Synchronized
    fun all(): List<StoredOfflineLicense> =
        preferences.all
            .filterKeys { it.startsWith(RECORD_PREFIX) }
            .values
            .mapNotNull { (it as? String)?.let(::decode) }
            .sortedBy { it.contentId }

    @Synchronized
    fun put(value: StoredOfflineLicense) {
        // keySetId is stored as single-line Base64, and branding is serialised through its own
        // toJson.
        val encoded = JSONObject()
            .put("offlineLicenseId", value.offlineLicenseId)
            .put("contentId", value.contentId)
            .put("manifestUrl", value.manifestUrl)
            .put("licenseServerUrl", value.licenseServerUrl)
            .put("maximumHeight", value.maximumHeight)
            .put("allowedTrackTypes", JSONArray(value.allowedTrackTypes))
            .put("keySetId", Base64.encodeToString(value.keySetId, Base64.NO_WRAP))
            .put("acquiredAtEpochMilliseconds", value.acquiredAtEpochMilliseconds)
            .put("updatedAtEpochMilliseconds", value.updatedAtEpochMilliseconds)
            .put("expiresAtEpochMilliseconds", value.expiresAtEpochMilliseconds)
            .put("playerBranding", value.playerBranding.toJson())
            .toString()
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException.
        check(preferences.edit().putString(key(value.contentId), encoded).commit()) {
            "Android could not persist the offline license metadata."
        }
    }

    @Synchronized
    fun remove(contentId: String) {
        check(preferences.edit().remove(key(contentId)).commit()) {
            "Android could not remove the offline license metadata."
        }
    }

    /**
     * Any parse failure, such as a missing required field or bad Base64, yields null; a missing
     * expiry becomes 0 and blank track types are dropped.
     */
    private fun decode(json: String): StoredOfflineLicense? = runCatching {
        val value = JSONObject(json)
        val trackTypes = value.optJSONArray("allowedTrackTypes") ?: JSONArray()
        StoredOfflineLicense(
            offlineLicenseId = value.getString("offlineLicenseId"),
            contentId = value.getString("contentId"),
            manifestUrl = value.getString("manifestUrl"),
            licenseServerUrl = value.getString("licenseServerUrl"),
            maximumHeight = value.getInt("maximumHeight"),
            allowedTrackTypes = List(trackTypes.length()) { trackTypes.optString(it) }.filter(String::isNotBlank),
            keySetId = Base64.decode(value.getString("keySetId"), Base64.DEFAULT),
            acquiredAtEpochMilliseconds = value.getLong("acquiredAtEpochMilliseconds"),
            updatedAtEpochMilliseconds = value.getLong("updatedAtEpochMilliseconds"),
            expiresAtEpochMilliseconds = value.optLong("expiresAtEpochMilliseconds", 0L),
            playerBranding = parsePlayerBranding(value.optJSONObject("playerBranding"))
        )
    }.getOrNull()

    /**
     * For example, content id "abc" becomes the key "license.YWJj".
     */
    private fun key(contentId: String): String =
        RECORD_PREFIX + Base64.encodeToString(
            contentId.toByteArray(StandardCharsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )

    private companion object {
        // Marks keys that hold license records, so all() can tell them apart from other entries.
        const val RECORD_PREFIX = "license."
    }
}
