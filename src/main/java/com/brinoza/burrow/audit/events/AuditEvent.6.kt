package com.brinoza.burrow.audit.events

/**
 * Every event supplies an action, severity and target. details defaults to an empty map for events
 * that add nothing.
 */
sealed interface AuditEvent {
    val action: String
    val severity: AuditSeverity
    val target: AuditTarget?
    val details: Map<String, String>
        get() = emptyMap()

    data class CreateMachineToken(
        val tokenName: String,
        val machineLifetimeSeconds: Long,
        val expiresAt: Long,
        val grants: List<String>
    ) : AuditEvent {
        override val action get() = "machine.mtoken.create"
        override val severity get() = AuditSeverity.WARNING
        // Tokens have no id here, so the target is identified by tokenName alone.
        override val target get() = AuditTarget("machine-token", null, tokenName)
        // Rebuilt on every read, so the map always matches the current field values. An empty
        // grants list is logged as "(none)" rather than an empty string.
        override val details: Map<String, String>
            get() = mapOf(
                "machineLifetimeSeconds" to machineLifetimeSeconds.toString(),
                "expiresAt" to expiresAt.toString(),
                "grants" to grants.joinToString(",").ifEmpty { "(none)" }
            )
    }

    data class RevokeMachineToken(val tokenName: String) : AuditEvent {
        override val action get() = "machine.mtoken.revoke"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("machine-token", null, tokenName)
    }

    data class RevealMachineToken(val tokenName: String) : AuditEvent {
        override val action get() = "machine.mtoken.reveal"
        override val severity get() = AuditSeverity.WARNING
        override val target get() = AuditTarget("machine-token", null, tokenName)
    }

    data class MachineTokenExpired(val tokenName: String) : AuditEvent {
        override val action get() = "machine.mtoken.expired"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("machine-token", null, tokenName)
    }

    data class MachineEnrolled(
        val machineId: String,
        val machineName: String,
        val tokenName: String,
        val expiresAt: Long
    ) : AuditEvent {
        override val action get() = "machine.enroll"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("machine", machineId, machineName)
        override val details: Map<String, String>
            get() = mapOf(
                "token" to tokenName,
                "expiresAt" to expiresAt.toString()
            )
    }

    data class MachineEnrollDenied(
        val tokenName: String,
        val reason: String,
        val sourceIp: String?
    ) : AuditEvent {
        override val action get() = "machine.enroll.denied"
        override val severity get() = AuditSeverity.WARNING
        override val target get() = AuditTarget("machine-token", null, tokenName)
        override val details: Map<String, String>
            get() = buildMap {
                put("reason", reason)
                // When sourceIp is null the key is left out entirely, not stored as "null".
                sourceIp?.let { put("sourceIp", it) }
            }
    }

    data class MachineExpired(
        val machineId: String,
        val machineName: String,
        val tokenName: String?
    ) : AuditEvent {
        override val action get() = "machine.expired"
        override val severity get() = AuditSeverity.INFO
        override val target get() = AuditTarget("machine", machineId, machineName)
        override val details: Map<String, String>
            get() = buildMap {
                // Holds no entries at all when tokenName is null, the same as the default details.
                tokenName?.let { put("token", it) }
            }
    }

    data class MachinesPurged(
        val count: Int,
        val names: List<String>
    ) : AuditEvent {
        override val action get() = "machine.purged"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("burrow", null, "machines")
        /**
         * Unlike grants, an empty names list is logged as an empty string. count is logged as
         * given and is not derived from names.
         */
        override val details: Map<String, String>
            get() = mapOf(
                "count" to count.toString(),
                "names" to names.joinToString(",")
            )
    }

}
