/*
 * Lists three offline license operations, each paired with its lowercase wire string.
 */
package com.bradavio.drmx.player

enum class OfflineLicenseOperation(internal val wireValue: String) {
    ACQUIRE("acquire"),
    RENEW("renew"),
    RELEASE("release")
}
