package com.brinoza.burrow.audit.events

/**
 * Being sealed, a when over AuditEvent can be exhaustive, and every event kind is one of the cases
 * below.
 */
sealed interface AuditEvent {

    val action: String

    val severity: AuditSeverity

    val target: AuditTarget

    /**
     * Defaults to no details; ListMembers relies on this.
     */
    val details: Map<String, String>
        get() = emptyMap()

    data class ChangeUsername(val from: String, val to: String) : AuditEvent {
        override val action get() = "account.username"
        override val severity get() = AuditSeverity.NOTICE
        // The target carries the new username, while the old one is kept only in the details.
        override val target get() = AuditTarget("account", null, to)
        override val details get() = mapOf("from" to from, "to" to to)
    }

    data class ChangeAvatar(val to: String) : AuditEvent {
        override val action get() = "account.avatar"
        override val severity get() = AuditSeverity.INFO
        override val target get() = AuditTarget("account", null, to)
        override val details get() = mapOf("to" to to)
    }

    /** [signedOutOthers] tells whether the change also signed the user out on their other devices. */
    data class ChangePassword(val signedOutOthers: Boolean) : AuditEvent {
        override val action get() = "account.password"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("account", null, "password")
        /**
         * Details hold strings only, so flags are recorded as "true" or "false".
         */
        override val details get() = mapOf("signedOutOtherDevices" to signedOutOthers.toString())
    }

    data class InviteMember(val email: String, val roleName: String) : AuditEvent {
        override val action get() = "member.invite"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("member", null, email)
        override val details get() = mapOf("role" to roleName)
    }

    data class ChangeMemberRole(val email: String, val roleName: String) : AuditEvent {
        override val action get() = "member.role"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("member", null, email)
        override val details get() = mapOf("role" to roleName)
    }

    data class SetMemberAccess(val email: String, val disabled: Boolean) : AuditEvent {
        override val action get() = "member.access"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("member", null, email)
        override val details get() = mapOf("disabled" to disabled.toString())
    }

    /**
     * [pending] is true when the removed seat was still an open invitation, which is recorded as a
     * withdrawn invitation.
     */
    data class RemoveMember(val email: String, val pending: Boolean) : AuditEvent {
        override val action get() = "member.remove"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("member", null, email)
        override val details get() = mapOf("withdrawnInvitation" to pending.toString())
    }

    data class SaveRole(
        val roleName: String,
        val capabilities: List<String>,
        val created: Boolean,
    ) : AuditEvent {
        override val action get() = "role.save"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("role", null, roleName)
        override val details get() = mapOf(
            "created" to created.toString(),
            "capabilities" to capabilities.sorted().joinToString(",").ifEmpty { "(none)" },
        )
    }

    data class DeleteRole(val roleName: String, val reassignedTo: String?) : AuditEvent {
        override val action get() = "role.delete"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("role", null, roleName)
        /**
         * A null reassignedTo is written as "(nobody held it)", so the "movedTo" key is always
         * present.
         */
        override val details get() = mapOf("movedTo" to (reassignedTo ?: "(nobody held it)"))
    }

    /** Records a listing of either the roles or the members; it carries no details. */
    data class ListMembers(val roles: Boolean) : AuditEvent {
        /**
         * One event type covers both listings; roles picks the action and the target label
         * together.
         */
        override val action get() = if (roles) "role.list" else "member.list"
        override val severity get() = AuditSeverity.INFO
        override val target get() = AuditTarget("burrow", null, if (roles) "roles" else "members")
    }
}
