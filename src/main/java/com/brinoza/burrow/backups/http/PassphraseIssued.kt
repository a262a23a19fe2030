/*
 * Serializable wrapper carrying one issued passphrase, a required non-null string.
 */
package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

@Serializable
public data class PassphraseIssued(
    public val passphrase: String,
)
