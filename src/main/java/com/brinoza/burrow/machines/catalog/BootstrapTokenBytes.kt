package com.brinoza.burrow.machines.catalog

import java.util.UUID

/** Associated data that binds a sealed bootstrap token to its row id. */
fun UUID.toBytes(): ByteArray = "bootstrap-token:$this".toByteArray()
