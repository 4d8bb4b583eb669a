// Stand-in for the device's DRM: a Robolectric shadow of android.media.MediaDrm, which Robolectric
// does not shadow. It keeps sessions, offline key sets and provisioning state across MediaDrm
// instances, and reports remaining durations that count down in real time. Registered in
// src/test/resources/robolectric.properties.
package com.bradavio.drmx.player.stubs

import android.media.DeniedByServerException
import android.media.MediaDrm
import android.media.NotProvisionedException
import android.media.UnsupportedSchemeException
import androidx.media3.extractor.mp4.PsshAtomUtil
import com.bradavio.drmx.player.MovieStudioWisePlay
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Implements(MediaDrm::class)
class ShadowMediaDrm {
    private class KeySet(val keyIds: JSONArray, val licenseEndsAt: Long, val playbackEndsAt: Long)

    @Implementation
    protected fun __constructor__(uuid: UUID) {
        if (!isCryptoSchemeSupported(uuid)) throw UnsupportedSchemeException("The scheme $uuid is not supported.")
    }

    /**
     * The listener is ignored, so no DRM events ever reach the code under test. A real MediaDrm
     * delivers events, such as a key being required, to it.
     */
    @Implementation
    protected fun setOnEventListener(listener: MediaDrm.OnEventListener?) = Unit

    @Implementation
    protected fun openSession(): ByteArray {
        if (!provisioned) throw NotProvisionedException("The device is not provisioned.")
        return random(8).also { sessions[hex(it)] = "" }
    }

    @Implementation
    protected fun closeSession(sessionId: ByteArray) {
        sessions.remove(hex(sessionId))
    }

    /**
     * Offline requests name the key ids of the init data's pssh box, renewals those of the key set
     * restored in the session, and releases the key set itself.
     */
    @Implementation
    protected fun getKeyRequest(
        scope: ByteArray,
        init: ByteArray?,
        mimeType: String?,
        keyType: Int,
        optionalParameters: HashMap<String, String>?
    ): MediaDrm.KeyRequest {
        val request = JSONObject()
        val requestType = when {
            keyType == MediaDrm.KEY_TYPE_RELEASE -> {
                require(keySets.containsKey(hex(scope))) { "Unknown key set." }
                request.put("type", "release").put("keySetId", hex(scope))
                MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE
            }
            init != null -> {
                val pssh = requireNotNull(PsshAtomUtil.parsePsshAtom(init)) { "The init data is not a pssh box." }
                request.put("type", "offline").put("keyIds", JSONArray(pssh.keyIds.orEmpty().map(UUID::toString)))
                MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL
            }
            else -> {
                val keySetId = requireNotNull(sessions[hex(scope)]?.ifEmpty { null }) { "No keys are restored." }
                request.put("type", "renewal").put("keySetId", keySetId).put("keyIds", keySets.getValue(keySetId).keyIds)
                MediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL
            }
        }
        pending[hex(scope)] = request
        return ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java).also {
            ReflectionHelpers.setField(it, "mData", request.toString().toByteArray())
            ReflectionHelpers.setField(it, "mDefaultUrl", "")
            ReflectionHelpers.setField(it, "mRequestType", requestType)
        }
    }

    @Implementation
    protected fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray {
        val request = pending.remove(hex(scope)) ?: throw IllegalStateException("No key request is pending.")
        val answer = JSONObject(response.decodeToString())
        if (request.getString("type") == "release") {
            if (answer.optString("released") != hex(scope)) throw DeniedByServerException("The release was not acknowledged.")
            keySets.remove(hex(scope))
            return ByteArray(0)
        }
        if (answer.getJSONArray("keyIds").toString() != request.getJSONArray("keyIds").toString()) {
            throw DeniedByServerException("The license does not hold the requested keys.")
        }
        val now = System.currentTimeMillis()
        val keySetId = request.optString("keySetId").ifEmpty { hex(random(16)) }
        keySets[keySetId] = KeySet(
            request.getJSONArray("keyIds"),
            now + answer.getLong("licenseDurationSeconds") * 1000L,
            now + answer.getLong("playbackDurationSeconds") * 1000L
        )
        return unhex(keySetId)
    }

    @Implementation
    protected fun restoreKeys(sessionId: ByteArray, keySetId: ByteArray) {
        require(keySets.containsKey(hex(keySetId))) { "Unknown key set." }
        sessions[hex(sessionId)] = hex(keySetId)
    }

    @Implementation
    protected fun queryKeyStatus(sessionId: ByteArray): HashMap<String, String> {
        val keySet = sessions[hex(sessionId)]?.let(keySets::get) ?: return HashMap()
        val now = System.currentTimeMillis()
        return hashMapOf(
            "LicenseDurationRemaining" to maxOf(0L, (keySet.licenseEndsAt - now) / 1000L).toString(),
            "PlaybackDurationRemaining" to maxOf(0L, (keySet.playbackEndsAt - now) / 1000L).toString()
        )
    }

    @Implementation
    protected fun removeOfflineLicense(keySetId: ByteArray) {
        requireNotNull(keySets.remove(hex(keySetId))) { "Unknown key set." }
    }

    /** The default URL comes from the setting that StubDrmServer points at itself. */
    @Implementation
    protected fun getProvisionRequest(): MediaDrm.ProvisionRequest {
        val request = hex(random(16)).also { provisioningRequest = it }
        return ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest::class.java).also {
            ReflectionHelpers.setField(it, "mData", request.toByteArray())
            ReflectionHelpers.setField(it, "mDefaultUrl", System.getProperty(StubDrmServer.PROVISIONING_URL_PROPERTY, ""))
        }
    }

    @Implementation
    protected fun provideProvisionResponse(response: ByteArray) {
        val request = provisioningRequest ?: throw IllegalStateException("No provisioning request is pending.")
        if (response.decodeToString() != provisioningAnswer(request)) {
            throw DeniedByServerException("The provisioning answer does not match the request.")
        }
        provisioned = true
    }

    @Implementation
    protected fun getPropertyString(name: String): String =
        properties[name] ?: throw IllegalArgumentException("Unknown property $name.")

    /**
     * This does nothing here, and sessions and key sets stay in the companion object. A real
     * release frees the object's native DRM resources.
     */
    @Implementation
    protected fun release() = Unit

    /**
     * This does nothing, unlike MediaDrm.close, which frees the object's native DRM resources.
     */
    @Implementation
    protected fun close() = Unit

    companion object {
        /** A test may switch the scheme off. */
        @Volatile
        @JvmStatic
        var supported = true
        /** The device's string properties; a test may change them. */
        @JvmStatic
        val properties = ConcurrentHashMap<String, String>()
        @Volatile
        private var provisioned = false
        @Volatile
        private var provisioningRequest: String? = null
        /** Restored key set id ("" for none) by session id. */
        private val sessions = ConcurrentHashMap<String, String>()
        private val keySets = ConcurrentHashMap<String, KeySet>()
        private val pending = ConcurrentHashMap<String, JSONObject>()
        private val randomness = SecureRandom()

        @Implementation
        @JvmStatic
        fun isCryptoSchemeSupported(uuid: UUID): Boolean = supported && uuid == MovieStudioWisePlay.uuid

        /** Robolectric runs no resetter of a shadow outside its own, so tests call this first. */
        @Resetter
        @JvmStatic
        fun reset() {
            supported = true
            provisioned = false
            provisioningRequest = null
            sessions.clear()
            keySets.clear()
            pending.clear()
            properties.clear()
            properties.putAll(
                mapOf(
                    "securityLevel" to "HW",
                    "systemId" to "4242",
                    MediaDrm.PROPERTY_VENDOR to "stand-in",
                    MediaDrm.PROPERTY_VERSION to "1.0",
                    "provisioningModel" to "BootCertificateChain"
                )
            )
        }

        private fun random(size: Int) = ByteArray(size).also(randomness::nextBytes)

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        private fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        init {
            reset()
        }
    }
}
