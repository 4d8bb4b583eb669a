/*
 * Checks how WidevineCapabilities turns the DRM properties reported by ShadowMediaDrm into
 * playback and offline capabilities and height limits. The first test changes the shadow's shared
 * state part way through, so its order matters. Later calls see the SW level and then an
 * unsupported scheme.
 */
package com.bradavio.drmx.player

import android.util.DisplayMetrics
import com.bradavio.drmx.player.stubs.ShadowMediaDrm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidevineCapabilitiesTest {
    /**
     * JUnit makes a new instance per test method, so this resets the shadow before every test. It
     * restores HW, BootCertificateChain and a supported scheme.
     */
    init {
        ShadowMediaDrm.reset()
    }

    @Test
    fun offlineCapabilitiesFollowTheDeviceSecurityLevel() {
        val hardware = WidevineCapabilities.offlinePlaybackCapabilities("android", DisplayMetrics(), "3.1", 2160)
        assertEquals(listOf("wiseplay"), hardware.supportedResolvers)
        assertEquals(2160, hardware.maximumHeight)
        assertTrue(hardware.hardwareDecoder && hardware.offlineEnabled)
        assertEquals("BootCertificateChain", WidevineCapabilities.provisioningModel())
        // Switching to SW caps the height at 576 and turns off the hardware decoder. An unlisted
        // provisioning model is reported as "other".
        ShadowMediaDrm.properties["securityLevel"] = "SW"
        ShadowMediaDrm.properties["provisioningModel"] = "DeviceUniqueKey"
        val software = WidevineCapabilities.offlinePlaybackCapabilities("android", DisplayMetrics())
        assertEquals(576, software.maximumHeight)
        assertFalse(software.hardwareDecoder)
        assertEquals("other", WidevineCapabilities.provisioningModel())
        // With the scheme off, no resolver is offered even for web, and unavailableError gives
        // wiseplay_unavailable.
        ShadowMediaDrm.supported = false
        assertFalse(WidevineCapabilities.inspect().supported)
        assertEquals(emptyList<String>(), WidevineCapabilities.playbackCapabilities("web", DisplayMetrics()).supportedResolvers)
        assertEquals("wiseplay_unavailable", WidevineCapabilities.unavailableError()!!.code)
    }

    @Test
    fun heightRulesApplyTheCustomerCeilingAndTheSecurityLevelCap() {
        // The third argument is a ceiling for android (1080) but is ignored for web (2160).
        assertEquals(1080, WidevineCapabilities.customerMaximumHeight("android", 2160, 1080))
        assertEquals(2160, WidevineCapabilities.customerMaximumHeight("web", 2160, 1080))
        // The heights 143 and 4321, just outside 144 to 4320, are rejected.
        assertThrows(IllegalArgumentException::class.java) { WidevineCapabilities.customerMaximumHeight("web", 143) }
        assertThrows(IllegalArgumentException::class.java) { WidevineCapabilities.customerMaximumHeight("android", 720, 4321) }
        // An unrecognised level such as " eh " keeps 1080, while a null level drops to 576.
        assertEquals(1080, WidevineCapabilities.maximumPlaybackHeight(" eh ", 1080))
        assertEquals(576, WidevineCapabilities.maximumPlaybackHeight(null, 1080))
        // HW with 8640 is capped at 4320, and a download gets the smaller of 1080 and 720.
        assertEquals(4320, WidevineCapabilities.maximumPlaybackHeight("HW", 8640))
        assertEquals(720, WidevineCapabilities.maximumDownloadHeight("HW", 1080, 720))
    }
}
