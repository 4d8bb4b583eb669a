/*
 * Manages offline DRM licenses for DASH content by asking a session client for a per-operation
 * license session, then using a Media3 OfflineLicenseHelper on a background executor to download,
 * renew or release key sets. Each result is recorded in an OfflineLicenseStore keyed by content
 * ID. Public calls check the closed flag and usually look up the stored record on the caller's
 * thread, so a closed manager or unknown content throws at once. Work run through execute reports
 * back by posting to callbackHandler. prepareLicense chains checkLicense with recovery or renewal,
 * and stored records feed createDownloadRequest and createPlayback.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.media.MediaDrm
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.StreamKey
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * With the default single-thread executor, license work runs one task at a time, so store writes
 * from acquire, renew and release never overlap; close shuts down whichever executor is passed in.
 */
class DrmXOfflineManager @JvmOverloads constructor(
    context: Context,
    private val sessionClient: PlaybackSessionClient = PlaybackSessionClient(),
    private val dataSourceFactory: DataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent("DRM-X-Android/${BuildConfig.DRMX_SDK_VERSION}")
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(20_000),
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val callbackHandler: Handler = Handler(Looper.getMainLooper()),
    storageNamespace: String = "default"
) : AutoCloseable {

    /**
     * Read by createHelper on the executor thread when each helper is built, so a change only
     * affects helpers created afterwards.
     */
    @Volatile
    var provisioningConfiguration: DrmXProvisioningConfiguration? = null

    /**
     * Set once by close; checkOpen throws on it, while execute and prepareLicense report it
     * through the callback instead.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Built from the application context so the manager does not hold an Activity; the namespace
     * keeps separate record sets apart.
     */
    private val store = OfflineLicenseStore(context.applicationContext, storageNamespace)

    /**
     * Needs a stored record, because checkLicense calls requireStored and throws for unknown
     * content; first-time downloads go through acquireLicense instead.
     */
    fun prepareLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        customerAuthenticationHeaders: Map<String, String>,
        configuration: DrmXOfflineConfiguration = DrmXOfflineConfiguration(),
        force: Boolean = false,
        callback: DrmXOfflineLicenseCallback
    ) {
        checkLicense(contentId, object : DrmXOfflineLicenseCallback {
            override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
                if (closed.get()) {
                    callback.complete(Result.failure(CancellationException("The offline manager is closed.")))
                    return
                }
                // A failed check gives null here, so it is treated like an expired license and
                // goes to recovery.
                val current = result.getOrNull()
                if (current == null || current.state == DrmXOfflineLicenseState.EXPIRED) {
                    recoverLicense(endpoint, contentId, capabilities, customerAuthenticationHeaders, callback)
                    return
                }
                // needsRenewal decides from the checked info and configuration.renewBeforeSeconds;
                // force skips that test and always tries a renewal.
                if (force || DrmXOfflineRenewalPolicy.needsRenewal(current, configuration.renewBeforeSeconds)) {
                    renewLicense(
                        endpoint,
                        contentId,
                        capabilities,
                        customerAuthenticationHeaders,
                        object : DrmXOfflineLicenseCallback {
                            override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
                                if (result.isSuccess) {
                                    callback.complete(result)
                                } else {
                                    // Any renewal failure, including a server that does not allow
                                    // renewal, falls back to recovery, which fetches a fresh
                                    // license if the identity still matches.
                                    recoverLicense(
                                        endpoint,
                                        contentId,
                                        capabilities,
                                        customerAuthenticationHeaders,
                                        callback
                                    )
                                }
                            }
                        }
                    )
                    return
                }
                // The license is usable and not due for renewal, so the check result, with its
                // remaining durations, passes through unchanged.
                callback.complete(result)
            }
        })
    }

    /**
     * Only for content with no record; the session is requested without an offline license ID, and
     * acquire stores the ID that the server returns.
     */
    fun acquireLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        customerAuthenticationHeaders: Map<String, String>,
        callback: DrmXOfflineLicenseCallback
    ) {
        checkOpen()
        if (store.get(contentId) != null) {
            throw IllegalArgumentException(
                "An offline license is already stored for this Content ID; renew or release it first."
            )
        }
        requestSession(
            endpoint,
            contentId,
            capabilities,
            OfflineLicenseOperation.ACQUIRE,
            null,
            customerAuthenticationHeaders,
            callback
        ) { session ->
            acquire(session)
        }
    }

    /**
     * Same as the full overload, with no customer authentication headers.
     */
    fun acquireLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        callback: DrmXOfflineLicenseCallback
    ) {
        acquireLicense(endpoint, contentId, capabilities, emptyMap(), callback)
    }

    /**
     * Asks for a new license with ACQUIRE but keeps the old identity: the server must return the
     * same offline license ID and manifest URL, since createDownloadRequest uses them as the
     * download ID and URI.
     */
    fun recoverLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        customerAuthenticationHeaders: Map<String, String>,
        callback: DrmXOfflineLicenseCallback
    ) {
        checkOpen()
        val stored = requireStored(contentId)
        requestSession(
            endpoint,
            contentId,
            capabilities,
            OfflineLicenseOperation.ACQUIRE,
            null,
            customerAuthenticationHeaders,
            callback
        ) { session ->
            if (session.offlineLicenseId != stored.offlineLicenseId ||
                session.manifestUrl != stored.manifestUrl
            ) {
                throw IllegalArgumentException(
                    "This content has changed; download it again before offline playback."
                )
            }
            // acquire replaces the old record and releases its key set once the new one is stored.
            acquire(session)
        }
    }

    /**
     * Sends the stored offline license ID with RENEW; the session must keep both the license ID
     * and manifest URL, and the policy decides between an in-place renewal and a fresh license.
     */
    fun renewLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        customerAuthenticationHeaders: Map<String, String>,
        callback: DrmXOfflineLicenseCallback
    ) {
        checkOpen()
        val stored = requireStored(contentId)
        requestSession(
            endpoint,
            contentId,
            capabilities,
            OfflineLicenseOperation.RENEW,
            stored.offlineLicenseId,
            customerAuthenticationHeaders,
            callback
        ) { session ->
            if (!session.policy.renewAllowed) {
                throw IllegalArgumentException("The server policy does not allow renewal.")
            }
            if (session.offlineLicenseId != stored.offlineLicenseId ||
                session.manifestUrl != stored.manifestUrl
            ) {
                throw IllegalArgumentException(
                    "This download identity or media package changed. Download it again before offline playback."
                )
            }
            // A policy wider than the stored license needs a fresh license instead of a renewal.
            if (session.policy.maximumHeight > stored.maximumHeight ||
                session.policy.allowedTrackTypes.any { it !in stored.allowedTrackTypes }
            ) {
                // For example, stored maximumHeight 720 and a policy of 1080 lands here; 720 or
                // lower, with no new track types, goes to renew.
                acquire(session)
            } else {
                renew(session, stored)
            }
        }
    }

    fun renewLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        callback: DrmXOfflineLicenseCallback
    ) {
        renewLicense(endpoint, contentId, capabilities, emptyMap(), callback)
    }

    /**
     * Releases on the server first; the record is removed only after helper.releaseLicense
     * succeeds, so a failed release leaves it in place.
     */
    fun releaseLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        customerAuthenticationHeaders: Map<String, String>,
        callback: DrmXOfflineLicenseCallback
    ) {
        checkOpen()
        val stored = requireStored(contentId)
        requestSession(
            endpoint,
            contentId,
            capabilities,
            OfflineLicenseOperation.RELEASE,
            stored.offlineLicenseId,
            customerAuthenticationHeaders,
            callback
        ) { session ->
            release(session, stored)
        }
    }

    /**
     * Same as the full overload, with no customer authentication headers.
     */
    fun releaseLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        callback: DrmXOfflineLicenseCallback
    ) {
        releaseLicense(endpoint, contentId, capabilities, emptyMap(), callback)
    }

    /**
     * Makes no server call; it reads the remaining durations from the device keys on the executor
     * and fails with offline_license_check_failed if they cannot be restored.
     */
    fun checkLicense(contentId: String, callback: DrmXOfflineLicenseCallback) {
        checkOpen()
        val stored = requireStored(contentId)
        execute(callback) {
            val helper = createHelper(stored.licenseServerUrl, emptyMap())
            try {
                try {
                    stored.toInfo(helper.remainingDurations(stored.keySetId))
                } catch (error: Exception) {
                    throw offlineFailure(
                        "offline_license_check_failed",
                        "Could not check the offline license. Stop offline playback before checking or renewing it.",
                        error
                    )
                }
            } finally {
                // Released on both paths so the DRM session behind the helper does not outlive the
                // check.
                helper.release()
            }
        }
    }

    /**
     * Synchronous and local; toInfo gets null durations, so no MediaDrm query is made.
     */
    fun getStoredLicense(contentId: String): DrmXOfflineLicenseInfo? =
        store.get(contentId)?.toInfo(null)

    /**
     * Same as getStoredLicense for every record in this namespace.
     */
    fun listStoredLicenses(): List<DrmXOfflineLicenseInfo> = store.all().map { it.toInfo(null) }

    /**
     * Local-only removal with no server contact; requireStored runs inside execute, so an unknown
     * content ID arrives as a callback failure instead of a throw.
     */
    fun removeLocalLicense(
        contentId: String,
        callback: DrmXOfflineLicenseCallback
    ) {
        checkOpen()
        execute(callback) {
            val stored = requireStored(contentId)
            // MediaDrm.removeOfflineLicense needs Android 10 (Q); any error there is ignored by
            // runCatching, and on older versions only the record is removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runCatching {
                    val drm = MediaDrm(MovieStudioWisePlay.uuid)
                    try {
                        drm.removeOfflineLicense(stored.keySetId)
                    } finally {
                        drm.release()
                    }
                }
            }
            store.remove(contentId)
            stored.toInfo(null).copy(state = DrmXOfflineLicenseState.RELEASED)
        }
    }

    @JvmOverloads
    fun createDownloadRequest(
        contentId: String,
        streamKeys: List<StreamKey> = emptyList(),
        selectionMetadata: ByteArray = ByteArray(0)
    ): DownloadRequest {
        // The offline license ID becomes the download ID, and the key set is copied so the request
        // cannot change the stored array.
        val stored = requireStored(contentId)
        return DownloadRequest.Builder(stored.offlineLicenseId, Uri.parse(stored.manifestUrl))
            .setMimeType(MimeTypes.APPLICATION_MPD)
            .setStreamKeys(streamKeys)
            .setKeySetId(stored.keySetId.copyOf())
            .setData(selectionMetadata)
            .build()
    }

    @JvmOverloads
    fun createPlayback(
        contentId: String,
        mediaUri: Uri? = null,
        mimeType: String = MimeTypes.APPLICATION_MPD,
        streamKeys: List<StreamKey> = emptyList(),
        selectedHeight: Int? = null
    ): DrmXOfflinePlayback {
        // mediaUri, when given, replaces the stored manifest URL; the key set ID makes the player
        // restore stored keys instead of requesting a license.
        val stored = requireStored(contentId)
        val drmConfiguration = MediaItem.DrmConfiguration.Builder(MovieStudioWisePlay.uuid)
            .setKeySetId(stored.keySetId.copyOf())
            .setMultiSession(false)
            .build()
        val mediaItem = MediaItem.Builder()
            .setMediaId(stored.contentId)
            .setUri(mediaUri ?: Uri.parse(stored.manifestUrl))
            .setMimeType(mimeType)
            .setStreamKeys(streamKeys)
            .setDrmConfiguration(drmConfiguration)
            .build()
        // selectedHeight must be null or within 1..maximumHeight: with maximumHeight 720, both
        // 1080 and 0 throw IllegalArgumentException.
        require(selectedHeight == null || selectedHeight in 1..stored.maximumHeight) {
            "The downloaded quality exceeds this license."
        }
        return DrmXOfflinePlayback(stored.toInfo(null), mediaItem, selectedHeight)
    }

    override fun close() {
        // compareAndSet makes repeat calls no-ops; shutdown still lets queued tasks run and post
        // their callbacks.
        if (!closed.compareAndSet(false, true)) return
        sessionClient.close()
        executor.shutdown()
    }

    /**
     * Shared path for acquire, recover, renew and release: the session client receives constrained
     * capabilities, and action runs on the executor with its exceptions turned into failure
     * results by execute.
     */
    private fun requestSession(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        operation: OfflineLicenseOperation,
        offlineLicenseId: String?,
        customerAuthenticationHeaders: Map<String, String>,
        callback: DrmXOfflineLicenseCallback,
        action: (OfflineLicenseSession) -> DrmXOfflineLicenseInfo
    ) {
        // An unavailable DRM platform is reported straight to the callback on the caller's thread,
        // before any network request.
        WidevineCapabilities.unavailableError()?.let {
            callback.complete(Result.failure(it))
            return
        }
        sessionClient.createOfflineLicenseSession(
            endpoint = endpoint,
            contentId = contentId,
            capabilities = WidevineCapabilities.constrainOffline(capabilities),
            operation = operation,
            offlineLicenseId = offlineLicenseId,
            customerAuthenticationHeaders = customerAuthenticationHeaders,
            callback = OfflineLicenseSessionCallback { result ->
                result.fold(
                    onSuccess = { session -> execute(callback) { action(session) } },
                    onFailure = { callback.complete(Result.failure(it)) }
                )
            }
        )
    }

    /**
     * Loads the manifest, finds DRM init data in period 0, downloads keys and saves a record only
     * if the new keys check as usable; any failure releases the new key set and is wrapped as
     * offline_license_acquire_failed.
     */
    private fun acquire(session: OfflineLicenseSession): DrmXOfflineLicenseInfo {
        val helper = createHelper(session)
        try {
            var keySetId: ByteArray? = null
            try {
                val manifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), Uri.parse(session.manifestUrl))
                // Only period 0 is read, so a manifest without periods cannot be licensed.
                if (manifest.periodCount <= 0) {
                    throw IllegalArgumentException("The DASH manifest has no periods.")
                }
                val format = DashUtil.loadFormatWithDrmInitData(
                    dataSourceFactory.createDataSource(),
                    manifest.getPeriod(0)
                ) ?: throw IllegalArgumentException(
                    "The DASH manifest has no playable encrypted representation."
                )
                if (format.drmInitData == null) {
                    throw IllegalArgumentException(
                        "The DASH manifest has no WisePlay initialization data."
                    )
                }
                keySetId = helper.downloadLicense(format)
                val now = System.currentTimeMillis()
                // For example, 86400 seconds gives 86_400_000 ms; a null duration gives 0, so
                // expiry equals the acquisition time.
                val durationMs = (session.policy.licenseDurationSeconds ?: 0L) * 1000L
                val stored = StoredOfflineLicense(
                    offlineLicenseId = session.offlineLicenseId,
                    contentId = session.contentId,
                    manifestUrl = session.manifestUrl,
                    licenseServerUrl = session.drm.licenseServerUrl,
                    maximumHeight = session.policy.maximumHeight,
                    allowedTrackTypes = session.policy.allowedTrackTypes,
                    keySetId = keySetId,
                    acquiredAtEpochMilliseconds = now,
                    updatedAtEpochMilliseconds = now,
                    playerBranding = session.playerBranding,
                    expiresAtEpochMilliseconds = now + durationMs
                )
                // Checked before store.put, so an unusable license never replaces an existing
                // record.
                val info = stored.toInfo(helper.remainingDurations(keySetId))
                if (info.state != DrmXOfflineLicenseState.USABLE) {
                    throw IllegalArgumentException("The new offline license is not usable.")
                }
                // Read before put so the previous key set ID is still available to release after
                // the record is overwritten.
                val replaced = store.get(session.contentId)
                store.put(stored)
                // A renewal or recovery replaces a record, and its old key set is released so it
                // is not left on the device. As above, a release error is swallowed.
                replaced?.let { runCatching { helper.releaseLicense(it.keySetId) } }
                return info
            } catch (error: Exception) {
                // keySetId is still null if the failure came before the download, so nothing is
                // released in that case.
                keySetId?.let { runCatching { helper.releaseLicense(it) } }
                throw offlineFailure(
                    "offline_license_acquire_failed",
                    "Could not acquire the offline license.",
                    error
                )
            }
        } finally {
            helper.release()
        }
    }

    /**
     * The old record and keys stay in place unless the renewed keys validate as usable. Unlike
     * acquire, the new key set is not released on failure. acquiredAtEpochMilliseconds and
     * offlineLicenseId carry over from the stored record.
     */
    private fun renew(
        session: OfflineLicenseSession,
        stored: StoredOfflineLicense
    ): DrmXOfflineLicenseInfo {
        if (!session.policy.renewAllowed) {
            throw IllegalArgumentException("The server policy does not allow renewal.")
        }
        val helper = createHelper(session)
        try {
            return try {
                // The helper returns a new key set ID, which replaces the stored one in the
                // updated record.
                val keySetId = helper.renewLicense(stored.keySetId)
                val now = System.currentTimeMillis()
                val updated = stored.copy(
                    manifestUrl = session.manifestUrl,
                    licenseServerUrl = session.drm.licenseServerUrl,
                    maximumHeight = session.policy.maximumHeight,
                    allowedTrackTypes = session.policy.allowedTrackTypes,
                    keySetId = keySetId,
                    updatedAtEpochMilliseconds = now,
                    playerBranding = session.playerBranding,
                    expiresAtEpochMilliseconds = now + ((session.policy.licenseDurationSeconds ?: 0L) * 1000L)
                )
                val info = updated.toInfo(helper.remainingDurations(keySetId))
                if (info.state != DrmXOfflineLicenseState.USABLE) {
                    throw IllegalArgumentException("The renewed offline license is not usable.")
                }
                // Stored only after the usable check, so a failed renewal keeps the old record.
                store.put(updated)
                info
            } catch (error: Exception) {
                throw offlineFailure(
                    "offline_license_renew_failed",
                    "Could not renew the offline license.",
                    error
                )
            }
        } finally {
            helper.release()
        }
    }

    private fun release(
        session: OfflineLicenseSession,
        stored: StoredOfflineLicense
    ): DrmXOfflineLicenseInfo {
        val helper = createHelper(session)
        try {
            return try {
                // Release comes before removal, so the record survives if the server release
                // throws.
                helper.releaseLicense(stored.keySetId)
                store.remove(stored.contentId)
                stored.toInfo(null).copy(state = DrmXOfflineLicenseState.RELEASED)
            } catch (error: Exception) {
                throw offlineFailure(
                    "offline_license_release_failed",
                    "Could not release the offline license.",
                    error
                )
            }
        } finally {
            helper.release()
        }
    }

    /**
     * Builds one header from the session authorization, e.g. scheme "Bearer" and value "abc" give
     * "Bearer abc" under headerName.
     */
    private fun createHelper(session: OfflineLicenseSession): OfflineLicenseHelper {
        val authorization = session.drm.authorization
        return createHelper(
            session.drm.licenseServerUrl,
            mapOf(authorization.headerName to "${authorization.scheme} ${authorization.value}")
        )
    }

    private fun createHelper(
        licenseServerUrl: String,
        headers: Map<String, String>
    ): OfflineLicenseHelper {
        // Forcing the default license URI sends requests to the session's license server whatever
        // the content's init data names.
        val drmConfiguration = MediaItem.DrmConfiguration.Builder(MovieStudioWisePlay.uuid)
            .setLicenseUri(licenseServerUrl)
            .setForceDefaultLicenseUri(true)
            .setLicenseRequestHeaders(headers + ("X-DRMX-Device-SDK" to "1"))
            .build()
        return OfflineLicenseHelper(
            DrmXDrmSessions.create(drmConfiguration, dataSourceFactory, provisioningConfiguration),
            DrmSessionEventListener.EventDispatcher()
        )
    }

    // Reads the remaining license and playback durations from the restored keys.
    private fun OfflineLicenseHelper.remainingDurations(keySetId: ByteArray): LicenseDurations {
        val drm = MediaDrm(MovieStudioWisePlay.uuid)
        try {
            val session = drm.openSession()
            try {
                drm.restoreKeys(session, keySetId)
                val status = drm.queryKeyStatus(session)
                // A missing or non-numeric key-status value becomes C.TIME_UNSET instead of
                // failing the query.
                val licenseRemaining = status["LicenseDurationRemaining"]?.toLongOrNull() ?: C.TIME_UNSET
                val playbackRemaining = status["PlaybackDurationRemaining"]?.toLongOrNull() ?: C.TIME_UNSET
                return LicenseDurations(licenseRemaining, playbackRemaining)
            } finally {
                // The session is closed before the MediaDrm is released, in that order, on both
                // the success and failure paths.
                drm.closeSession(session)
            }
        } finally {
            drm.release()
        }
    }

    /**
     * Runs action on the executor and posts its Result to callbackHandler, so callers get results
     * on that handler's thread.
     */
    private fun execute(
        callback: DrmXOfflineLicenseCallback,
        action: () -> DrmXOfflineLicenseInfo
    ) {
        // Checked when a task is submitted; a task already queued still runs after close.
        if (closed.get()) {
            callback.complete(Result.failure(IllegalStateException("The DRM-X offline manager is closed.")))
            return
        }
        executor.execute {
            // runCatching turns any exception, including the wrapped PlaybackSessionException,
            // into a failed Result.
            val result = runCatching(action)
            callbackHandler.post { callback.complete(result) }
        }
    }

    /**
     * Throws IllegalArgumentException on the calling thread when no record exists, which public
     * callers rely on before any network work starts.
     */
    private fun requireStored(contentId: String): StoredOfflineLicense =
        store.get(contentId) ?: throw IllegalArgumentException(
            "No offline license is stored for Content ID $contentId."
        )

    /**
     * Throws IllegalStateException instead of reporting through the callback.
     */
    private fun checkOpen() {
        check(!closed.get()) { "The DRM-X offline manager is closed." }
    }

    /**
     * An existing PlaybackSessionException passes through unchanged, so a server-side code is not
     * hidden behind the generic one.
     */
    private fun offlineFailure(
        code: String,
        message: String,
        error: Exception
    ): Exception = if (error is PlaybackSessionException) error else PlaybackSessionException(
        code = code,
        message = message,
        cause = error
    )
}
