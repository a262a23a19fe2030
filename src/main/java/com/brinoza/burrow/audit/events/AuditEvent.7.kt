package com.brinoza.burrow.audit.events

/**
 * Sealed hierarchy of audit events. Adding a new event is
 * a compile-checked change — every `when` must handle the new action.
 */
sealed interface AuditEvent {

    /** Stable dot-namespaced action identifier. */
    val action: String

    /** High-level severity. */
    val severity: AuditSeverity

    /** Affected resource. */
    val target: AuditTarget

    /** Free-form context; empty unless an event supplies its own. */
    val details: Map<String, String> get() = emptyMap()

    /** Machine events ------------------------------------------------------ */

    data class RevokeMachine(val machineId: String, val machineName: String) : AuditEvent {
        override val action get() = "machine.revoke"
        override val severity get() = AuditSeverity.WARNING
        override val target get() = AuditTarget("machine", id = machineId, label = machineName)
    }

    data class ApproveMachine(val machineId: String, val machineName: String) : AuditEvent {
        override val action get() = "machine.approve"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("machine", id = machineId, label = machineName)
    }

    data class DisableMachine(val machineId: String, val machineName: String) : AuditEvent {
        override val action get() = "machine.disable"
        override val severity get() = AuditSeverity.WARNING
        override val target get() = AuditTarget("machine", id = machineId, label = machineName)
    }

    data class EnableMachine(val machineId: String, val machineName: String) : AuditEvent {
        override val action get() = "machine.enable"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("machine", id = machineId, label = machineName)
    }

    data class RenameMachine(
        val machineId: String,
        val oldName: String,
        val newName: String,
    ) : AuditEvent {
        override val action get() = "machine.rename"
        override val severity get() = AuditSeverity.NOTICE
        /**
         * The label takes the new name; oldName appears in neither target nor details.
         */
        override val target get() = AuditTarget("machine", id = machineId, label = newName)
    }

    data class GrantMachineAccess(
        val machineId: String,
        val machineName: String,
        val projectSlug: String,
        val categories: List<String>,
    ) : AuditEvent {
        /**
         * The same action covers any category list, including an empty one, so removing all access
         * is logged as a change, not as a separate action.
         */
        override val action get() = "machine.access.change"
        override val severity get() = AuditSeverity.WARNING
        override val target get() = AuditTarget("machine", id = machineId, label = machineName)
        /**
         * Categories are joined with commas, so ["read","write"] becomes "read,write", and an
         * empty list is recorded as "(none)" rather than an empty string.
         */
        override val details get() = mapOf(
            "project" to projectSlug,
            "categories" to categories.joinToString(",").ifEmpty { "(none)" },
        )
    }

    /** Burrow / auth events ------------------------------------------------ */

    data class ClaimBurrow(val slug: String) : AuditEvent {
        override val action get() = "burrow.claim"
        override val severity get() = AuditSeverity.HIGH
        /**
         * No id is set, so the slug label is the only thing identifying the burrow.
         */
        override val target get() = AuditTarget("burrow", id = null, label = slug)
    }

    data object SignIn : AuditEvent {
        override val action get() = "auth.signin"
        override val severity get() = AuditSeverity.NOTICE
        /**
         * Every sign-in and sign-out shares this target, with no id and a fixed label, unlike
         * RevokeSession, which names the session.
         */
        override val target get() = AuditTarget("burrow", id = null, label = "session")
    }

    data object SignOut : AuditEvent {
        override val action get() = "auth.signout"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("burrow", id = null, label = "session")
    }

    data class RevokeSession(val sessionId: String) : AuditEvent {
        override val action get() = "session.revoke"
        override val severity get() = AuditSeverity.WARNING
        /**
         * The session id doubles as the label because no display name is available.
         */
        override val target get() = AuditTarget("session", id = sessionId, label = sessionId)
    }

}
