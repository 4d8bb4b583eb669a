/*
 * Exercises DrmXOfflineManager end to end against StubDrmServer and ShadowMediaDrm, with titles
 * film-a and film-b, the latter capped at 720 lines, and one accepted customer. Each test gets a
 * fresh server and manager from the field initializers, waits for callbacks through awaitLicense,
 * and closes both in tearDown. The customer reaches the server either as an X-Customer header or
 * as a customer query parameter on customerEndpoint, so most operations are checked with both
 * overloads. Tests change server.catalogue between calls to alter the policy that the next session
 * answer carries.
 */
package com.bradavio.drmx.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaDrm
import android.util.DisplayMetrics
import androidx.media3.exoplayer.ExoPlayer
import com.bradavio.drmx.player.stubs.ShadowMediaDrm
import com.bradavio.drmx.player.stubs.StubContent
import com.bradavio.drmx.player.stubs.StubDrmServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class DrmXOfflineManagerTest {
    /**
     * Runs before the server and manager below are created; shadow settings such as supported live
     * in a static object and would otherwise carry over from an earlier test.
     */
    init {
        ShadowMediaDrm.reset()
    }

    private val server = StubDrmServer(
        mutableMapOf("film-a" to StubContent(), "film-b" to StubContent(maximumHeight = 720)),
        setOf("acme")
    )
    private val manager = DrmXOfflineManager(RuntimeEnvironment.getApplication())
    private val capabilities = WidevineCapabilities.offlinePlaybackCapabilities("android", DisplayMetrics())
    private val customer = mapOf("X-Customer" to "acme")
    private val endpoint = server.sessionEndpoint
    /**
     * Carries the customer in the query, for the overloads that take no headers argument.
     */
    private val customerEndpoint = "${server.sessionEndpoint}?customer=acme"

    /**
     * Also runs after a test has closed the manager itself, so a second close is expected not to
     * fail.
     */
    @After
    fun tearDown() {
        manager.close()
        server.close()
    }

    /**
     * Fails the test with the callback's exception when acquisition does not succeed.
     */
    private fun acquire(contentId: String) =
        awaitLicense { manager.acquireLicense(endpoint, contentId, capabilities, customer, it) }.getOrThrow()

    /**
     * The non-null assertion makes a call that unexpectedly succeeds fail with
     * NullPointerException.
     */
    private fun failure(call: (DrmXOfflineLicenseCallback) -> Unit): Throwable = awaitLicense(call).exceptionOrNull()!!

    @Test
    fun acquiresWithAndWithoutCustomerHeadersAndListsPerNamespace() {
        val a = acquire("film-a")
        val b = awaitLicense { manager.acquireLicense(customerEndpoint, "film-b", capabilities, it) }.getOrThrow()
        assertEquals(DrmXOfflineLicenseState.USABLE, a.state)
        assertEquals(720, b.maximumHeight)
        assertEquals(listOf("film-a", "film-b"), manager.listStoredLicenses().map { it.contentId })
        assertEquals(a.offlineLicenseId, manager.getStoredLicense("film-a")!!.offlineLicenseId)
        // A plain read from the store carries no device durations; only a check queries the
        // device.
        assertNull(manager.getStoredLicense("film-a")!!.licenseDurationRemainingSeconds)
        // A manager in the namespace other sees none of the default namespace's two records.
        val other = DrmXOfflineManager(RuntimeEnvironment.getApplication(), storageNamespace = "other")
        assertEquals(emptyList<DrmXOfflineLicenseInfo>(), other.listStoredLicenses())
        other.close()
    }

    @Test
    fun checksTheDeviceKeys() {
        acquire("film-a")
        val info = awaitLicense { manager.checkLicense("film-a", it) }.getOrThrow()
        assertEquals(DrmXOfflineLicenseState.USABLE, info.state)
        // The range expects about an hour remaining right after acquisition, allowing a few
        // seconds of elapsed time.
        assertTrue(info.licenseDurationRemainingSeconds!! in 3590..3600)
        assertTrue(info.playbackDurationRemainingSeconds!! in 3590..3600)
    }

    @Test
    fun renewsWithBothOverloads() {
        val acquired = acquire("film-a")
        // Five milliseconds make the renewal's update time strictly later than the acquisition's.
        Thread.sleep(5)
        val renewed = awaitLicense { manager.renewLicense(endpoint, "film-a", capabilities, customer, it) }.getOrThrow()
        // Renewal keeps the license id and acquisition time and moves only the update time.
        assertEquals(acquired.offlineLicenseId, renewed.offlineLicenseId)
        assertEquals(acquired.acquiredAtEpochMilliseconds, renewed.acquiredAtEpochMilliseconds)
        assertTrue(renewed.updatedAtEpochMilliseconds > acquired.updatedAtEpochMilliseconds)
        assertEquals(DrmXOfflineLicenseState.USABLE, renewed.state)
        assertTrue(awaitLicense { manager.renewLicense(customerEndpoint, "film-a", capabilities, it) }.isSuccess)
    }

    @Test
    fun renewalRulesRefuseADisallowedPolicyAndReacquireAWiderOne() {
        val acquired = acquire("film-b")
        val oldKeySetId = manager.createDownloadRequest("film-b").keySetId!!
        // Widening the policy from 720 to 1080 lines is expected to reacquire: a later acquisition
        // time, and the old key set no longer restorable on the device.
        server.catalogue["film-b"] = StubContent(maximumHeight = 1080)
        Thread.sleep(5)
        val wider = awaitLicense { manager.renewLicense(endpoint, "film-b", capabilities, customer, it) }.getOrThrow()
        assertEquals(1080, wider.maximumHeight)
        assertTrue(wider.acquiredAtEpochMilliseconds > acquired.acquiredAtEpochMilliseconds)
        val drm = MediaDrm(MovieStudioWisePlay.uuid)
        assertThrows(IllegalArgumentException::class.java) { drm.restoreKeys(drm.openSession(), oldKeySetId) }
        // renewAllowed false makes renewal fail with the message checked below.
        server.catalogue["film-b"] = StubContent(renewAllowed = false)
        val refused = failure { manager.renewLicense(endpoint, "film-b", capabilities, customer, it) }
        assertEquals("The server policy does not allow renewal.", refused.message)
    }

    @Test
    fun recoversOnlyTheSameDownloadIdentity() {
        val acquired = acquire("film-a")
        val recovered = awaitLicense { manager.recoverLicense(endpoint, "film-a", capabilities, customer, it) }.getOrThrow()
        assertEquals(acquired.offlineLicenseId, recovered.offlineLicenseId)
        // With the server's issued ids cleared, it hands out a new offlineLicenseId, which
        // recovery must refuse while leaving the stored record as it was.
        server.offlineLicenseIds.clear()
        val changed = failure { manager.recoverLicense(endpoint, "film-a", capabilities, customer, it) }
        assertTrue(changed is IllegalArgumentException)
        assertEquals(acquired.offlineLicenseId, manager.getStoredLicense("film-a")!!.offlineLicenseId)
    }

    @Test
    fun preparesByKeepingOrRenewing() {
        val acquired = acquire("film-a")
        Thread.sleep(5)
        // About 3,600 seconds are left, more than the 60 given, so needsRenewal is false and
        // prepare returns the stored license with queried durations.
        val kept = awaitLicense {
            manager.prepareLicense(endpoint, "film-a", capabilities, customer, DrmXOfflineConfiguration(60), callback = it)
        }.getOrThrow()
        assertEquals(acquired.updatedAtEpochMilliseconds, kept.updatedAtEpochMilliseconds)
        assertTrue(kept.licenseDurationRemainingSeconds != null)
        // The default renewBeforeSeconds of 86,400 exceeds the roughly 3,600 left, so this prepare
        // renews.
        val renewed = awaitLicense { manager.prepareLicense(endpoint, "film-a", capabilities, customer, callback = it) }.getOrThrow()
        assertTrue(renewed.updatedAtEpochMilliseconds > acquired.updatedAtEpochMilliseconds)
    }

    @Test
    fun anExpiredLicenseIsReportedAndPrepareRecoversIt() {
        // A two-second license, slept past by 2.1 seconds, is reported EXPIRED; prepare then
        // recovers it under the same id with the default policy.
        server.catalogue["film-a"] = StubContent(licenseDurationSeconds = 2)
        val acquired = acquire("film-a")
        Thread.sleep(2_100)
        assertEquals(DrmXOfflineLicenseState.EXPIRED, awaitLicense { manager.checkLicense("film-a", it) }.getOrThrow().state)
        server.catalogue["film-a"] = StubContent()
        val recovered = awaitLicense { manager.prepareLicense(endpoint, "film-a", capabilities, customer, callback = it) }.getOrThrow()
        assertEquals(DrmXOfflineLicenseState.USABLE, recovered.state)
        assertEquals(acquired.offlineLicenseId, recovered.offlineLicenseId)
    }

    @Test
    fun releasesAtTheServerAndOnTheDevice() {
        val acquired = acquire("film-a")
        val released = awaitLicense { manager.releaseLicense(endpoint, "film-a", capabilities, customer, it) }.getOrThrow()
        assertEquals(DrmXOfflineLicenseState.RELEASED, released.state)
        assertNull(manager.getStoredLicense("film-a"))
        // After a server release, a new acquire gets a new id; that license is then released again
        // through the query overload.
        assertNotEquals(acquired.offlineLicenseId, acquire("film-a").offlineLicenseId)
        assertTrue(awaitLicense { manager.releaseLicense(customerEndpoint, "film-a", capabilities, it) }.isSuccess)
    }

    @Test
    fun removesALicenseLocallyOnly() {
        val acquired = acquire("film-a")
        // Local removal reports RELEASED without telling the server, so acquiring again returns
        // the same offlineLicenseId.
        assertEquals(DrmXOfflineLicenseState.RELEASED, awaitLicense { manager.removeLocalLicense("film-a", it) }.getOrThrow().state)
        assertNull(manager.getStoredLicense("film-a"))
        assertEquals(acquired.offlineLicenseId, acquire("film-a").offlineLicenseId)
    }

    @Test
    fun acquireRulesRefuseAStoredRecordAPolicyWithoutDurationAndRefusedSessions() {
        acquire("film-a")
        // A stored record makes acquire throw at the call, not through the callback.
        assertThrows(IllegalArgumentException::class.java) {
            manager.acquireLicense(endpoint, "film-a", capabilities, customer) {}
        }
        // A policy without licenseDurationSeconds fails with offline_license_acquire_failed and
        // stores nothing.
        server.catalogue["film-b"] = StubContent(licenseDurationSeconds = null)
        val unusable = failure { manager.acquireLicense(endpoint, "film-b", capabilities, customer, it) }
        assertEquals("offline_license_acquire_failed", (unusable as PlaybackSessionException).code)
        assertNull(manager.getStoredLicense("film-b"))
        // No customer header and no query parameter, so the server refuses with unknown_customer.
        val customerRefused = failure { manager.acquireLicense(endpoint, "film-b", capabilities, it) }
        assertEquals("unknown_customer", (customerRefused as PlaybackSessionException).code)
        // film-c is not in the catalogue.
        val contentRefused = failure { manager.acquireLicense(endpoint, "film-c", capabilities, customer, it) }
        assertEquals("unknown_content", (contentRefused as PlaybackSessionException).code)
        // With the shadow reporting no support, acquisition fails with wiseplay_unavailable before
        // reaching the server.
        ShadowMediaDrm.supported = false
        val unavailable = failure { manager.acquireLicense(endpoint, "film-b", capabilities, customer, it) }
        assertEquals("wiseplay_unavailable", (unavailable as PlaybackSessionException).code)
    }

    @Test
    fun buildsADownloadRequestAndPlaybackTiedToTheLicense() {
        val info = acquire("film-a")
        val download = manager.createDownloadRequest("film-a")
        // The download is keyed by the offline license id, and the playback's DRM configuration
        // carries the same key set id.
        assertEquals(info.offlineLicenseId, download.id)
        assertEquals(info.manifestUrl, download.uri.toString())
        val playback = manager.createPlayback("film-a", selectedHeight = 1080)
        val drm = playback.mediaItem.localConfiguration!!.drmConfiguration!!
        assertEquals(MovieStudioWisePlay.uuid, drm.scheme)
        assertArrayEquals(download.keySetId, drm.keySetId)
        // 1080 passed above, so 1081 is the first height over the default title's maximum.
        assertThrows(IllegalArgumentException::class.java) { manager.createPlayback("film-a", selectedHeight = 1081) }
    }

    @Test
    fun closeRefusesLaterCallsButKeepsReads() {
        acquire("film-a")
        manager.close()
        // After close, calls that would start work throw IllegalStateException at once, while
        // store reads keep working.
        assertThrows(IllegalStateException::class.java) { manager.checkLicense("film-a") {} }
        assertThrows(IllegalStateException::class.java) {
            manager.acquireLicense(endpoint, "film-b", capabilities, customer) {}
        }
        assertEquals("film-a", manager.getStoredLicense("film-a")!!.contentId)
    }

    @Test
    fun routesProvisioningToTheConfiguredServer() {
        manager.provisioningConfiguration =
            DrmXProvisioningConfiguration("${server.baseUrl}/provision", mapOf("X-Provisioning-Key" to "k-1"))
        acquire("film-a")
        // The configured header must arrive with the provisioning request at the server.
        assertEquals("k-1", server.lastProvisioningHeaders!!.getFirst("X-Provisioning-Key"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawsTheStoredWatermarkOverTheVideoOnly() {
        // fontSize 96 and opacity 1 make the text large and fully opaque; the other fields take
        // parsePlayerBranding's defaults, a diagonal white layer.
        server.catalogue["film-a"] = StubContent(
            playerBranding = JSONObject("""{"watermark":{"text":"viewer 42","layers":[{"fontSize":96,"opacity":1}]}}""")
        )
        acquire("film-a")
        val context = RuntimeEnvironment.getApplication()
        val player = ExoPlayer.Builder(context).build()
        val view = DrmXWatermarkView(context, player)
        view.layout(0, 0, 400, 400)
        fun draw() = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Before configuration is set, the view draws nothing at all.
        val blank = draw()
        view.configuration = manager.createPlayback("film-a").info.playerBranding.watermark
        val drawn = draw()
        // A 16:9 video fits the 400x400 view in rows 88 to 312.
        fun drawnIn(rows: IntRange) = rows.any { y -> (0 until 400).any { x -> drawn.getPixel(x, y) != 0 } }
        assertTrue((0 until 400).all { y -> (0 until 400).all { x -> blank.getPixel(x, y) == 0 } })
        // The 16:9 picture is 400 × 9 / 16 = 225 rows high, centred with 87.5 rows above and
        // below.
        assertTrue(drawnIn(88 until 313))
        assertFalse(drawnIn(0 until 88) || drawnIn(313 until 400))
        // Releases the player built only for the view.
        player.release()
    }
}
