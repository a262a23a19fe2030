package com.brinoza.burrow.geoip.persistence

/** AAD tag for the sealed MaxMind licence key. */
val licenceAad: ByteArray = "geoip-license-key".toByteArray(Charsets.UTF_8)
