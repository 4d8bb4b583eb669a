package com.bradavio.drmx.player

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import java.util.UUID

/**
 * Routes device provisioning to serverUrl with requestHeaders instead of the device's default URL.
 */
data class DrmXProvisioningConfiguration(
    val serverUrl: String,
    val requestHeaders: Map<String, String> = emptyMap()
)

internal object DrmXDrmSessions {
    /**
     * License requests go to the configuration's license URI with its headers. With a
     * provisioning configuration, the device's provisioning request is posted to its server with
     * its headers instead of the device's default URL.
     */
    fun create(
        drmConfiguration: MediaItem.DrmConfiguration,
        dataSourceFactory: DataSource.Factory,
        provisioningConfiguration: DrmXProvisioningConfiguration?
    ): DefaultDrmSessionManager {
        val licenseCallback = HttpMediaDrmCallback(
            drmConfiguration.licenseUri?.toString(),
            drmConfiguration.forceDefaultLicenseUri,
            dataSourceFactory
        )
        drmConfiguration.licenseRequestHeaders.forEach(licenseCallback::setKeyRequestProperty)
        val callback = if (provisioningConfiguration == null) licenseCallback else object : MediaDrmCallback by licenseCallback {
            override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
                val dataSpec = DataSpec.Builder()
                    .setUri(provisioningConfiguration.serverUrl)
                    .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                    .setHttpBody(request.data)
                    .setHttpRequestHeaders(provisioningConfiguration.requestHeaders)
                    .build()
                return DataSourceInputStream(dataSourceFactory.createDataSource(), dataSpec).use { it.readBytes() }
            }
        }
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(drmConfiguration.scheme, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(drmConfiguration.multiSession)
            .build(callback)
    }
}
