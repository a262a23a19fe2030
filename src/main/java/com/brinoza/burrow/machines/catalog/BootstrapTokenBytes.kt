package com.brinoza.burrow.machines.catalog

import java.util.UUID

object BootstrapTokenBytes {
    /** Associated data that binds a sealed bootstrap token to its row id. */
    fun toBytes(id: UUID): ByteArray = "bootstrap-token:$id".toByteArray()
}
