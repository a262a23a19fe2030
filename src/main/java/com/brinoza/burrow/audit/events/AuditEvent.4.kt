package com.brinoza.burrow.audit.events

sealed interface AuditEvent {
    val action: String
    val severity: AuditSeverity
    val target: AuditTarget

    // Events that carry no extra data report an empty map.
    val details: Map<String, String>
        get() = emptyMap()

    /**
     * A failed verification (ok = false) is still logged at INFO severity. The result is kept only
     * in the details.
     */
    data class VerifyBackup(
        val name: String,
        val ok: Boolean,
        val ownPassphrase: Boolean,
    ) : AuditEvent {
        override val action get() = "backup.verified"
        override val severity get() = AuditSeverity.INFO
        override val target get() = AuditTarget(kind = "backup", null, name = name)
        // Details are String-to-String, so flags are stored as "true" or "false" and counts as
        // decimal text, as in RestoreBurrow.
        override val details get() = mapOf("ok" to ok.toString(), "ownPassphrase" to ownPassphrase.toString())
    }

    data class DeleteBackup(val name: String) : AuditEvent {
        override val action get() = "backup.deleted"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(kind = "backup", null, name = name)
    }

    data class ChangeBackupSettings(
        val enabled: Boolean,
        val intervalMinutes: Int,
        val keep: Int,
        val directory: String?,
    ) : AuditEvent {
        override val action get() = "backup.settings"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(kind = "burrow", null, name = "backups")
        override val details get() = buildMap {
            put("enabled", enabled.toString())
            put("intervalMinutes", intervalMinutes.toString())
            put("keep", keep.toString())
            // A null directory leaves the key out entirely, so readers must treat a missing
            // "directory" key as no directory set.
            directory?.let { put("directory", it) }
        }
    }

    data class RestoreBurrow(
        val takenAt: Long,
        val burrowVersion: String,
        val projects: Int,
        val secrets: Int,
        val values: Int,
        val includedAuditLog: Boolean,
    ) : AuditEvent {
        override val action get() = "backup.restored"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget(kind = "burrow", null, name = "vault")
        override val details get() = mapOf(
            "takenAt" to takenAt.toString(),
            "burrowVersion" to burrowVersion,
            "projects" to projects.toString(),
            "secrets" to secrets.toString(),
            "values" to values.toString(),
            "includedAuditLog" to includedAuditLog.toString(),
        )
    }

    /**
     * This event carries no details, so neither the old nor the new passphrase is written to the
     * log.
     */
    data object RotateBackupPassphrase : AuditEvent {
        override val action get() = "backup.passphrase"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget(kind = "burrow", null, name = "backups")
    }

    data class ChangeSettings(val autoUpdate: Boolean) : AuditEvent {
        override val action get() = "settings.change"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(kind = "burrow", null, name = "settings")
        override val details get() = mapOf("autoUpdate" to autoUpdate.toString())
    }

    data class ChangeTimeFormat(val format: String) : AuditEvent {
        override val action get() = "settings.timeformat"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(kind = "burrow", null, name = "time-format")
        override val details get() = mapOf("format" to format)
    }

    /**
     * All three note events share the same target and carry no details. Only the action tells them
     * apart, and the note text is never recorded.
     */
    data object PostNote : AuditEvent {
        override val action get() = "note.post"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(kind = "burrow", null, name = "note")
    }

    data object EditNote : AuditEvent {
        override val action get() = "note.edit"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(kind = "burrow", null, name = "note")
    }

    data object DeleteNote : AuditEvent {
        override val action get() = "note.delete"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(kind = "burrow", null, name = "note")
    }

    data class ChangeNetwork(val customDomain: String?) : AuditEvent {
        override val action get() = "network.change"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(kind = "burrow", null, name = "network")
        /**
         * Unlike the backup settings event, a null domain is still written under the key, as the
         * literal "(none)". A domain spelled "(none)" would read the same.
         */
        override val details get() = mapOf("customDomain" to (customDomain ?: "(none)"))
    }
}
