package com.bradavio.drmx.player

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/**
 * Starts a call and runs the main looper, where results are posted, until its callback completes.
 * Running the looper also moves the clock that license request retries wait on.
 */
fun awaitLicense(call: (DrmXOfflineLicenseCallback) -> Unit): Result<DrmXOfflineLicenseInfo> {
    val result = AtomicReference<Result<DrmXOfflineLicenseInfo>>()
    call(DrmXOfflineLicenseCallback(result::set))
    val deadline = System.currentTimeMillis() + 30_000
    while (result.get() == null) {
        check(System.currentTimeMillis() < deadline) { "No result arrived." }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    return result.get()
}
