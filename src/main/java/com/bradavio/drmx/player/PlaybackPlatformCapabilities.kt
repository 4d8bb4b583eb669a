/*
 * Carries what a device can play, as posted to the session server in each offline license request,
 * and a separate Widevine device profile whose descriptive fields may be null.
 */
package com.bradavio.drmx.player

data class PlaybackPlatformCapabilities(
    val clientPlatform: String,
    val supportedResolvers: List<String>,
    val supportedManifestTypes: List<String>,
    val maximumHeight: Int,
    val hardwareDecoder: Boolean,
    val offlineEnabled: Boolean,
    val widevineSecurityLevel: String?,
    val applicationVersion: String?,
    val appProfileVersion: String
)

data class WidevineDeviceProfile(
    val supported: Boolean,
    val securityLevel: String?,
    val systemId: String?,
    val vendor: String?,
    val version: String?
)
