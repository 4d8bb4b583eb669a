/*
 * Exposes one fixed UUID as a shared constant.
 */
package com.bradavio.drmx.player

import java.util.UUID

object MovieStudioWisePlay {
    val uuid: UUID = UUID.fromString("3d5e6d35-9b9a-41e8-b843-dd3c6e72c42c")
}
