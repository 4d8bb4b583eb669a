/*
 * Queries the device DRM scheme through MediaDrm and turns its reported security level into height
 * ceilings for online and offline playback. playbackCapabilities combines the caller's ceiling
 * from customerMaximumHeight, the device profile from inspect and the security cap from
 * maximumPlaybackHeight into one PlaybackPlatformCapabilities; offlinePlaybackCapabilities then
 * passes that result through constrainOffline. Each MediaDrm opened here is released in a finally
 * block, and construction or property failures become null fields or an unsupported profile
 * instead of exceptions.
 */
package com.bradavio.drmx.player

import android.media.MediaDrm
import android.util.DisplayMetrics

/**
 * Obtains and constrains WisePlay/Widevine capability metadata for playback.
 */
object WidevineCapabilities {
    private const val WIDEVINE_SECURITY_LEVEL = "securityLevel"
    private const val WIDEVINE_SYSTEM_ID = "systemId"

    @JvmStatic
    @JvmOverloads
    fun playbackCapabilities(
        clientPlatform: String,
        displayMetrics: DisplayMetrics,
        applicationVersion: String? = null,
        maximumHeight: Int = 4320,
        mobileMaximumHeight: Int? = null,
    ): PlaybackPlatformCapabilities {
        // This runs before inspect, so an out-of-range maximumHeight or mobileMaximumHeight throws
        // IllegalArgumentException before any MediaDrm is opened.
        val platformHeight = customerMaximumHeight(
            clientPlatform = clientPlatform,
            maximumHeight = maximumHeight,
            mobileMaximumHeight = mobileMaximumHeight,
        )
        val profile = inspect()
        require(maximumHeight in 144..4320) {
            "Set a customer quality ceiling between 144 and 4320."
        }
        // supportedResolvers is empty when the scheme is unsupported. hardwareDecoder compares the
        // raw level exactly to "HW" or "EH", while maximumPlaybackHeight trims and upper-cases it
        // first.
        return PlaybackPlatformCapabilities(
            clientPlatform = clientPlatform,
            supportedResolvers = if (profile.supported) listOf("wiseplay") else emptyList(),
            supportedManifestTypes = listOf("dash"),
            maximumHeight = maximumPlaybackHeight(profile.securityLevel, platformHeight),
            hardwareDecoder = profile.securityLevel in setOf("HW", "EH"),
            // Online capabilities; offline playback is enabled by constrainOffline.
            offlineEnabled = false,
            widevineSecurityLevel = profile.securityLevel,
            applicationVersion = applicationVersion,
            appProfileVersion = BuildConfig.DRMX_SDK_VERSION,
        )
    }

    @JvmStatic
    @JvmOverloads
    fun offlinePlaybackCapabilities(
        clientPlatform: String,
        displayMetrics: DisplayMetrics,
        applicationVersion: String? = null,
        maximumHeight: Int = 4320,
        mobileMaximumHeight: Int? = null,
    ): PlaybackPlatformCapabilities =
        constrainOffline(
            playbackCapabilities(
                clientPlatform = clientPlatform,
                displayMetrics = displayMetrics,
                applicationVersion = applicationVersion,
                maximumHeight = maximumHeight,
                mobileMaximumHeight = mobileMaximumHeight,
            ),
        )

    @JvmStatic
    fun customerMaximumHeight(
        clientPlatform: String,
        maximumHeight: Int,
        mobileMaximumHeight: Int? = null,
    ): Int {
        require(maximumHeight in 144..4320)
        require(
            mobileMaximumHeight == null ||
                mobileMaximumHeight in 144..4320,
        )
        // The match is exact and case-sensitive. For example, android with 2160 and mobile 1080
        // gives 1080, android with a null mobile ceiling gives 2160, and "web" with mobile 1080
        // gives 2160.
        val isAndroid = clientPlatform == "android"
        return if (isAndroid) {
            minOf(
                maximumHeight,
                mobileMaximumHeight ?: 4320,
            )
        } else {
            maximumHeight
        }
    }

    @JvmStatic
    fun maximumPlaybackHeight(securityLevel: String?, requestedHeight: Int): Int {
        val requested = minOf(requestedHeight, 4320)
        // A level of " hw " normalizes to "HW" and keeps the requested 2160. Any other value,
        // including null, caps the height at 576, so 1080 becomes 576 and 480 stays 480. No lower
        // bound is applied here.
        return when (securityLevel?.trim()?.uppercase()) {
            "HW", "EH" -> requested
            else -> minOf(
                requested,
                576,
            )
        }
    }

    /**
     * The result is the smallest of the device height, the licensed height and the security cap.
     * For example, a software level with licensed 1080 and device 720 gives 576.
     */
    @JvmStatic
    fun maximumDownloadHeight(
        securityLevel: String?,
        licensedHeight: Int,
        deviceHeight: Int = 4320,
    ): Int =
        minOf(deviceHeight, maximumPlaybackHeight(securityLevel, licensedHeight))

    @JvmStatic
    fun provisioningModel(): String = try {
        val mediaDrm = MediaDrm(MovieStudioWisePlay.uuid)
        try {
            // Any failure in the constructor or in the property read yields "unknown", and the raw
            // value is reduced to one of three labels.
            normalizeProvisioningModel(mediaDrm.stringProperty("provisioningModel"))
        } finally {
            mediaDrm.closeCompat()
        }
    } catch (_: Throwable) {
        "unknown"
    }

    internal fun normalizeProvisioningModel(value: String?): String =
        when (value) {
            // Only the boot certificate chain model is reported by name.
            "BootCertificateChain" -> value
            // stringProperty already turns blank values into null, so the empty-string case only
            // matters for direct callers.
            null, "" -> "unknown"
            else -> "other"
        }

    @JvmStatic
    fun inspect(): WidevineDeviceProfile {
        val supported = try {
            MediaDrm.isCryptoSchemeSupported(MovieStudioWisePlay.uuid)
        } catch (_: Throwable) {
            false
        }
        // An unsupported scheme returns the all-null profile without constructing MediaDrm.
        if (!supported) {
            return WidevineDeviceProfile(
                supported = false,
                securityLevel = null,
                systemId = null,
                vendor = null,
                version = null,
            )
        }

        return try {
            val mediaDrm = MediaDrm(MovieStudioWisePlay.uuid)
            try {
                WidevineDeviceProfile(
                    supported = true,
                    securityLevel = mediaDrm.stringProperty(WIDEVINE_SECURITY_LEVEL),
                    systemId = mediaDrm.stringProperty(WIDEVINE_SYSTEM_ID),
                    vendor = mediaDrm.stringProperty(MediaDrm.PROPERTY_VENDOR),
                    version = mediaDrm.stringProperty(MediaDrm.PROPERTY_VERSION),
                )
            } finally {
                mediaDrm.closeCompat()
            }
        } catch (_: Throwable) {
            // A MediaDrm constructor failure after a successful scheme check is reported as
            // unsupported, so unavailableError treats it the same way.
            WidevineDeviceProfile(
                supported = false,
                securityLevel = null,
                systemId = null,
                vendor = null,
                version = null,
            )
        }
    }

    /**
     * This reapplies only the security cap and leaves offlineEnabled as it is. Applying it twice
     * gives the same height.
     */
    internal fun constrain(
        capabilities: PlaybackPlatformCapabilities,
    ): PlaybackPlatformCapabilities =
        capabilities.copy(
            maximumHeight = maximumPlaybackHeight(
                securityLevel = capabilities.widevineSecurityLevel,
                requestedHeight = capabilities.maximumHeight,
            ),
        )

    /**
     * With the default device height of 4320, a height already capped by playbackCapabilities
     * stays the same, so the only visible change is setting offlineEnabled to true.
     */
    internal fun constrainOffline(
        capabilities: PlaybackPlatformCapabilities,
    ): PlaybackPlatformCapabilities =
        capabilities.copy(
            maximumHeight = maximumDownloadHeight(
                securityLevel = capabilities.widevineSecurityLevel,
                licensedHeight = capabilities.maximumHeight,
            ),
            offlineEnabled = true,
        )

    /**
     * Each call runs inspect again, which opens and releases a new MediaDrm when the scheme is
     * supported.
     */
    internal fun unavailableError(): PlaybackSessionException? =
        if (inspect().supported) {
            null
        } else {
            PlaybackSessionException(
                code = "wiseplay_unavailable",
                message = "WisePlay is unavailable on this device. Use a supported Huawei device.",
            )
        }

    private fun MediaDrm.stringProperty(name: String): String? = try {
        // A blank value or an exception from getPropertyString becomes null, so one missing
        // property does not fail the whole profile.
        getPropertyString(name).takeIf { it.isNotBlank() }
    } catch (_: Throwable) {
        null
    }

    private fun MediaDrm.closeCompat() {
        // Callers invoke this in finally blocks, so the DRM session is released on both success
        // and failure paths.
        release()
    }
}
