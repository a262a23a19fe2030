package com.brinoza.burrow.backups.persistence

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

/* =========================================================
   OBJECT : BackupConfigTable
   =========================================================
   Single-row table holding the backup settings, the sealed
   backup passphrase and the status of the last run.
   ========================================================= */
object BackupConfigTable : Table("backup_config") {

    /**
     * Primary key of the single row; the store reads and writes only the row whose id is 1.
     */
    val id = short("id")
    val enabled = bool("enabled")
    val intervalMinutes = integer("interval_minutes")
    val keep = integer("keep")
    val directory = text("directory").nullable()

    /* =========================================================
       SEALED PASSPHRASE
       All null while no passphrase has been stored.
       ========================================================= */
    val passphraseCt = binary("passphrase_ct").nullable()
    /**
     * Written together by the store, and read back in the same pairing when the passphrase is
     * opened.
     */
    val passphraseDek = binary("passphrase_dek").nullable()
    val passphraseKeyVersion = integer("passphrase_key_version").nullable()
    val passphraseSetAt = long("passphrase_set_at").nullable()

    /* =========================================================
       RUN STATUS
         - Written when a backup run starts, succeeds or fails.
       ========================================================= */
    val lastRunAt = long("last_run_at").nullable()
    /**
     * Set on success and kept when a later run fails.
     */
    val lastSuccessAt = long("last_success_at").nullable()
    /**
     * Cleared on success and by every settings save.
     */
    val lastError = text("last_error").nullable()

    override val primaryKey = PrimaryKey(id)
}
