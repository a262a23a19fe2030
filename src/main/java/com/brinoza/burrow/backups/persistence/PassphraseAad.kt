package com.brinoza.burrow.backups.persistence

/**
 * Sealing and opening pass these same bytes.
 */
object PassphraseAad {
    /* Context bytes the backup passphrase is sealed and opened with. */
    val aad: ByteArray = "backup-passphrase".toByteArray(Charsets.UTF_8)
}
