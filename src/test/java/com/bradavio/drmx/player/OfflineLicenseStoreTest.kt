/*
 * Checks with Robolectric that a stored offline license comes back field for field and that the
 * listing skips unreadable entries. It also checks how a record's info derives its state and
 * whether it needs renewal. The record builder and the shared branding give every test a full
 * record whose expiry defaults to a minute ahead. Only the expiry, the device durations and the
 * remaining seconds change between cases.
 */
package com.bradavio.drmx.player

import android.content.Context
import androidx.media3.common.C
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineLicenseStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One full-screen watermark layer with opacity 0.5, which the round-trip test reads back as a
     * float.
     */
    private val branding = parsePlayerBranding(
        JSONObject("""{"watermark":{"text":"viewer 42","layers":[{"type":"full-screen","fontSize":30,
            "color":"#80FF0000","opacity":0.5,"columns":3,"rows":2,"interval":4,"randomAngle":true,"angle":-20,"period":8}]}}""")
    )

    /**
     * The key set id holds a negative byte, so the round trip must keep signed bytes intact.
     */
    private fun record(contentId: String, expiresAt: Long = System.currentTimeMillis() + 60_000) = StoredOfflineLicense(
        offlineLicenseId = "id-$contentId",
        contentId = contentId,
        manifestUrl = "https://cdn.example/$contentId.mpd",
        licenseServerUrl = "https://license.example",
        maximumHeight = 720,
        allowedTrackTypes = listOf("video", "audio"),
        keySetId = byteArrayOf(1, 2, 3, -4),
        acquiredAtEpochMilliseconds = 1_000L,
        updatedAtEpochMilliseconds = 2_000L,
        expiresAtEpochMilliseconds = expiresAt,
        playerBranding = branding
    )

    @Test
    fun storesEveryFieldAndListsValidRecordsByContentId() {
        val store = OfflineLicenseStore(context, "default")
        val stored = record("b")
        store.put(stored)
        store.put(record("a"))
        // Plants a malformed entry under the license prefix and one outside it; all() must still
        // list only a and b.
        context.getSharedPreferences("com.bradavio.drmx.offline.licenses.v1", Context.MODE_PRIVATE)
            .edit().putString("license.broken", "{not json").putString("other", "{}").commit()
        val read = store.get("b")!!
        // A data class compares ByteArray fields by reference, so the arrays are checked by
        // content. The copy then puts the stored array back, so equals compares only the other
        // fields.
        assertArrayEquals(stored.keySetId, read.keySetId)
        assertEquals(stored, read.copy(keySetId = stored.keySetId))
        assertEquals(0.5f, read.playerBranding.watermark!!.layers.single().opacity)
        // The listing is sorted by contentId: a comes first although b was put first.
        assertEquals(listOf("a", "b"), store.all().map { it.contentId })
        store.remove("b")
        assertNull(store.get("b"))
    }

    @Test
    fun stateIsExpiredAtExpiryOrWhenADeviceDurationIsUsedUp() {
        val now = System.currentTimeMillis()
        // An expiry equal to now already counts as expired, with no device durations at all.
        assertEquals(DrmXOfflineLicenseState.EXPIRED, record("a", expiresAt = now).toInfo(null).state)
        // C.TIME_UNSET in both durations means unknown: the record stays usable and no remaining
        // seconds are reported.
        val unknown = record("a").toInfo(LicenseDurations(C.TIME_UNSET, C.TIME_UNSET))
        assertEquals(DrmXOfflineLicenseState.USABLE, unknown.state)
        assertNull(unknown.licenseDurationRemainingSeconds)
        // A zero in the second duration expires the record even while the first still has 60.
        assertEquals(DrmXOfflineLicenseState.EXPIRED, record("a").toInfo(LicenseDurations(60, 0)).state)
        assertEquals(DrmXOfflineLicenseState.USABLE, record("a").toInfo(LicenseDurations(1, 1)).state)
    }

    @Test
    fun renewalIsNeededWithinTheWindowOfTheShorterTimeLeft() {
        // An expiry 100_500 ms ahead leaves about 100 whole seconds, so a 100-second window
        // triggers renewal and a 99-second one does not.
        val info = record("a", expiresAt = System.currentTimeMillis() + 100_500).toInfo(null)
        assertTrue(DrmXOfflineRenewalPolicy.needsRenewal(info, 100))
        assertFalse(DrmXOfflineRenewalPolicy.needsRenewal(info, 99))
        // With 30 license seconds left, the shorter time governs: 30 is inside a 30-second window,
        // and 31 is not.
        assertTrue(DrmXOfflineRenewalPolicy.needsRenewal(info.copy(licenseDurationRemainingSeconds = 30), 30))
        assertFalse(DrmXOfflineRenewalPolicy.needsRenewal(info.copy(licenseDurationRemainingSeconds = 31), 30))
    }
}
