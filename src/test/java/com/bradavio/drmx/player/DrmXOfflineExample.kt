/*
 * Walks one app session through DrmXOfflineManager against StubDrmServer with two titles. It
 * acquires both and lists and checks the stored licenses. It then builds a download request and a
 * playback item and renders the stored watermark to a PNG. Last, it releases one title at the
 * server and removes the other locally. Each asynchronous step goes through awaitLicense, and its
 * outcome is printed rather than asserted.
 */
package com.bradavio.drmx.player

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.media3.exoplayer.ExoPlayer
import com.bradavio.drmx.player.stubs.StubContent
import com.bradavio.drmx.player.stubs.StubDrmServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's example: an app's use of the library against the stand-ins from stubs/, on
 * Robolectric as the Android host. Not a test; it prints what it gets.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrmXOfflineExample {
    @Test
    fun run() {
        // Fields left out, such as the diagonal layer's columns and rows, take
        // parsePlayerBranding's defaults when parsed there; six-digit colors parse as fully
        // opaque.
        val branding = JSONObject(
            """{"watermark":{"text":"customer 1001","layers":[
               {"type":"diagonal","fontSize":40,"color":"#FFFFFF","opacity":0.6,"angle":-20,"period":12},
               {"type":"full-screen","fontSize":20,"color":"#FFD700","opacity":0.3,"columns":3,"rows":2,"randomAngle":true}]}}"""
        )
        // sintel is capped at 720 lines; the customer set holds acme, the value sent in X-Customer
        // below.
        val server = StubDrmServer(
            mutableMapOf("big-buck" to StubContent(playerBranding = branding), "sintel" to StubContent(maximumHeight = 720)),
            setOf("acme")
        )
        val context = RuntimeEnvironment.getApplication()
        val manager = DrmXOfflineManager(context)
        // Set before the first acquire, so any device provisioning during it posts to the server's
        // provision path.
        manager.provisioningConfiguration = DrmXProvisioningConfiguration("${server.baseUrl}/provision")
        val capabilities = WidevineCapabilities.offlinePlaybackCapabilities("android", context.resources.displayMetrics)
        val customer = mapOf("X-Customer" to "acme")
        // Prints either the license summary or the failure, so a failing step does not stop the
        // run.
        fun show(step: String, result: Result<DrmXOfflineLicenseInfo>) = println(
            result.fold(
                { "$step: ${it.contentId} ${it.state}, expires ${it.expiresAtEpochMilliseconds}, seconds left: license " +
                    "${it.licenseDurationRemainingSeconds}, playback ${it.playbackDurationRemainingSeconds}; height ${it.maximumHeight}" },
                { "$step: failed: $it" }
            )
        )

        for (contentId in listOf("big-buck", "sintel")) {
            show("acquire", awaitLicense { manager.acquireLicense(server.sessionEndpoint, contentId, capabilities, customer, it) })
        }
        println("stored: " + manager.listStoredLicenses().joinToString { "${it.contentId} (${it.state})" })
        show("check", awaitLicense { manager.checkLicense("big-buck", it) })
        val download = manager.createDownloadRequest("big-buck")
        println("download: id ${download.id}, ${download.uri}")
        // Asks for 1080 lines; the manager test expects a height above the license maximum, such
        // as 1081, to be refused at the call.
        val playback = manager.createPlayback("big-buck", selectedHeight = 1080)
        println("playback: ${playback.mediaItem.mediaId} at ${playback.selectedHeight} of ${playback.info.maximumHeight}")

        val player = ExoPlayer.Builder(context).build()
        player.setMediaItem(playback.mediaItem)
        // The view is laid out and drawn by hand with no window; the class's native graphics mode
        // is what makes text pixels appear in the bitmap.
        val view = DrmXWatermarkView(context, player)
        view.configuration = playback.info.playerBranding.watermark
        view.layout(0, 0, 1280, 720)
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path, resolved against the working directory of the run.
        val png = File("target/drmx-watermark.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("watermark: ${png.absolutePath}")
        player.release()

        // sintel is still stored, so acquiring it again is expected to throw
        // IllegalArgumentException at the call itself; the empty callback is never awaited.
        try {
            manager.acquireLicense(server.sessionEndpoint, "sintel", capabilities, customer) {}
        } catch (refused: IllegalArgumentException) {
            println("acquire sintel again: refused: ${refused.message}")
        }
        show("release", awaitLicense { manager.releaseLicense(server.sessionEndpoint, "big-buck", capabilities, customer, it) })
        show("remove locally", awaitLicense { manager.removeLocalLicense("sintel", it) })
        // Closing the manager still leaves its store readable, so the last line prints 0, both
        // licenses having been removed.
        manager.close()
        server.close()
        println("stored after close: ${manager.listStoredLicenses().size}")
    }
}
