package com.brinoza.burrow.machines.catalog

import java.util.UUID

object MachineTokenBytes {
    /** The bytes that raw machine-token material is encrypted against. */
    fun saltFor(id: UUID): ByteArray = "machine-token:$id".toByteArray()
}
