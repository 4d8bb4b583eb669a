package com.bradavio.drmx.player

import androidx.media3.common.MediaItem

enum class DrmXOfflineLicenseState {
    USABLE,
    EXPIRED,
    RELEASED
}

/**
 * What the caller sees of a stored license. The remaining durations are in seconds, and null
 * when they were not queried or the device does not know them.
 */
data class DrmXOfflineLicenseInfo(
    val offlineLicenseId: String,
    val contentId: String,
    val manifestUrl: String,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val acquiredAtEpochMilliseconds: Long,
    val updatedAtEpochMilliseconds: Long,
    val expiresAtEpochMilliseconds: Long,
    val playerBranding: PlayerBranding,
    val licenseDurationRemainingSeconds: Long?,
    val playbackDurationRemainingSeconds: Long?,
    val state: DrmXOfflineLicenseState
)

fun interface DrmXOfflineLicenseCallback {
    fun complete(result: Result<DrmXOfflineLicenseInfo>)
}

/**
 * prepareLicense renews a license whose time left is within renewBeforeSeconds.
 */
data class DrmXOfflineConfiguration(val renewBeforeSeconds: Long = 86_400L)

object DrmXOfflineRenewalPolicy {
    /**
     * The time left is the time to expiry, or the license duration remaining when that is known
     * and less.
     */
    @JvmStatic
    fun needsRenewal(info: DrmXOfflineLicenseInfo, renewBeforeSeconds: Long): Boolean {
        val untilExpiry = (info.expiresAtEpochMilliseconds - System.currentTimeMillis()) / 1000L
        val left = minOf(untilExpiry, info.licenseDurationRemainingSeconds ?: Long.MAX_VALUE)
        return left <= renewBeforeSeconds
    }
}

data class DrmXOfflinePlayback(
    val info: DrmXOfflineLicenseInfo,
    val mediaItem: MediaItem,
    val selectedHeight: Int?
)
