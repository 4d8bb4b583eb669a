package com.bradavio.drmx.player

import androidx.media3.common.C

/**
 * The record that OfflineLicenseStore keeps for one contentId. Times are epoch milliseconds.
 */
internal data class StoredOfflineLicense(
    val offlineLicenseId: String,
    val contentId: String,
    val manifestUrl: String,
    val licenseServerUrl: String,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val keySetId: ByteArray,
    val acquiredAtEpochMilliseconds: Long,
    val updatedAtEpochMilliseconds: Long,
    val expiresAtEpochMilliseconds: Long,
    val playerBranding: PlayerBranding
)

/**
 * Remaining durations in seconds as the device reports them, C.TIME_UNSET when unknown.
 */
internal data class LicenseDurations(val licenseRemaining: Long, val playbackRemaining: Long)

/**
 * Null durations mean they were not queried. The license is EXPIRED when its expiry is not after
 * now or a known remaining duration is 0.
 */
internal fun StoredOfflineLicense.toInfo(durations: LicenseDurations?): DrmXOfflineLicenseInfo {
    val licenseRemaining = durations?.licenseRemaining?.takeIf { it != C.TIME_UNSET }
    val playbackRemaining = durations?.playbackRemaining?.takeIf { it != C.TIME_UNSET }
    val expired = expiresAtEpochMilliseconds <= System.currentTimeMillis() ||
        licenseRemaining == 0L || playbackRemaining == 0L
    return DrmXOfflineLicenseInfo(
        offlineLicenseId = offlineLicenseId,
        contentId = contentId,
        manifestUrl = manifestUrl,
        maximumHeight = maximumHeight,
        allowedTrackTypes = allowedTrackTypes,
        acquiredAtEpochMilliseconds = acquiredAtEpochMilliseconds,
        updatedAtEpochMilliseconds = updatedAtEpochMilliseconds,
        expiresAtEpochMilliseconds = expiresAtEpochMilliseconds,
        playerBranding = playerBranding,
        licenseDurationRemainingSeconds = licenseRemaining,
        playbackDurationRemainingSeconds = playbackRemaining,
        state = if (expired) DrmXOfflineLicenseState.EXPIRED else DrmXOfflineLicenseState.USABLE
    )
}
