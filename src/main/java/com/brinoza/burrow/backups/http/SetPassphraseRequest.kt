package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

/**
 * Request body for setting the backup passphrase.
 *
 * `passphrase` is optional and defaults to null.
 */
@Serializable
internal data class SetPassphraseRequest(
    val passphrase: String? = null,
)
