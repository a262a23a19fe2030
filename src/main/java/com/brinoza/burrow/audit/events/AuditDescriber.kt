/*
 * Turns each audit event into one English sentence. The public AuditDescriber object forwards to a
 * private top-level describe, whose when picks a template for each AuditEvent subtype. The caller
 * passes the actor already rendered as text, and most templates lead with it. Login, LoginFailed,
 * MachineIpDenied, MachineBootstrapped, MachineTokenExpired, MachineEnrolled, MachineEnrollDenied,
 * MachineExpired and MachinesPurged ignore the actor and name their subject from the event's own
 * fields. Nullable fields add a clause only when present, and counts use the singular only at
 * exactly 1, so 0 reads as plural. formatDuration shortens machine lifetimes.
 */
package com.brinoza.burrow.audit.events

/* Renders an audit event into a human-readable sentence. */

object AuditDescriber {
    /**
     * The call is fully qualified because, inside this object, an unqualified describe(event,
     * actor) resolves to this same member before the top-level function, so it would recurse until
     * the stack overflows. Because the top-level function is private, this object is the only way
     * in from other files.
     */
    fun describe(event: AuditEvent, actor: String): String = com.brinoza.burrow.audit.events.describe(event, actor)
}

/**
 * The when is used as a value and has no else branch, so it must cover every AuditEvent subtype,
 * and a new subtype will not compile until it gets a template here. Event values are interpolated
 * as they are, with no quoting or escaping. For example, ReadSecret with name 'db', field
 * 'password', project 'api', env 'prod' and version 3 gives "alice read secret 'db' field
 * 'password' in 'api/prod' (v3)". With both field and version null, it shortens to "alice read
 * secret 'db' in 'api/prod'".
 */
private fun describe(event: AuditEvent, actor: String): String = when (event) {
    is AuditEvent.CreateProject -> "$actor created project '${event.slug}'"
    is AuditEvent.DeleteProject -> "$actor deleted project '${event.slug}'"
    is AuditEvent.RenameProject -> "$actor renamed project '${event.oldSlug}' to '${event.newSlug}'"
    is AuditEvent.ReorderProjects -> "$actor reordered ${event.order.size} projects"

    is AuditEvent.CreateEnvironment -> "$actor created environment '${event.envSlug}' in project '${event.projectSlug}'"
    is AuditEvent.DeleteEnvironment -> "$actor deleted environment '${event.envSlug}' from project '${event.projectSlug}'"
    is AuditEvent.RenameEnvironment -> "$actor renamed environment '${event.oldSlug}' to '${event.newSlug}' in project '${event.projectSlug}'"

    is AuditEvent.WriteSecret -> "$actor set secret '${event.name}' in '${event.projectSlug}/${event.envSlug}' (v${event.version})"
    is AuditEvent.ReadSecret -> "$actor read secret '${event.name}'" +
        (event.field?.let { " field '$it'" } ?: "") +
        " in '${event.projectSlug}/${event.envSlug}'" +
        (event.version?.let { " (v$it)" } ?: "")
    is AuditEvent.ListSecrets -> "$actor listed secrets in '${event.projectSlug}/${event.envSlug}'"
    is AuditEvent.ReorderSecrets -> "$actor reordered ${event.order.size} secrets in '${event.projectSlug}/${event.envSlug}'"
    is AuditEvent.ListProjectAccess -> "$actor listed its accessible projects"
    is AuditEvent.ListSecretAccess -> "$actor listed the secrets it can read"
    is AuditEvent.DeleteSecret -> "$actor deleted secret '${event.name}' from '${event.projectSlug}/${event.envSlug}'"
    is AuditEvent.RevertSecret -> "$actor reverted secret '${event.name}' in '${event.projectSlug}/${event.envSlug}' to v${event.fromVersion} (now v${event.toVersion})"
    is AuditEvent.RenameSecret -> "$actor renamed secret '${event.oldName}' to '${event.newName}' in project '${event.projectSlug}'"

    is AuditEvent.ChangeNetworkRestriction -> "$actor ${
        if (event.restrictToLocal) "restricted the burrow to its local network" else "opened the burrow to all networks"
    } (port ${event.port})"
    is AuditEvent.ChangeRelay -> "$actor ${if (event.enabled) "enabled" else "disabled"} the RatelKey relay fallback"
    is AuditEvent.ChangeSecuritySettings -> "$actor changed security settings (approval=${event.requireMachineApproval}, token TTL ${event.tokenTtlMinutes}m)"

    is AuditEvent.MachineIpDenied -> "${event.machineName} was refused '${event.attempted}' from ${
        event.sourceIp ?: "an unknown address"
    }: not on the machine allowlist"
    is AuditEvent.SetMachineIpAllowlist -> if (event.enabled) {
        "$actor turned the machine IP allowlist on (${event.entries} ${if (event.entries == 1) "entry" else "entries"})"
    } else {
        "$actor turned the machine IP allowlist off"
    }
    is AuditEvent.AddAllowedIp -> "$actor allowed machines from ${event.cidr}" +
        (event.label?.let { " ($it)" } ?: "")
    is AuditEvent.RemoveAllowedIp -> "$actor stopped allowing machines from ${event.cidr}"

    is AuditEvent.TakeBackup -> "$actor backed up the vault to ${event.name}" +
        (if (event.pruned > 0) " (removed ${event.pruned} older)" else "")
    is AuditEvent.BackupFailed -> "$actor could not back up the vault: ${event.reason}"
    is AuditEvent.DownloadBackup -> "$actor downloaded the backup ${event.name}"
    is AuditEvent.VerifyBackup -> if (event.ok) {
        "$actor checked the backup ${event.name} and it opened"
    } else {
        "$actor checked the backup ${event.name} and it did not open"
    }
    is AuditEvent.DeleteBackup -> "$actor deleted the backup ${event.name}"
    is AuditEvent.ChangeBackupSettings -> if (!event.enabled) {
        "$actor turned backups off"
    } else {
        "$actor set backups to every ${event.intervalMinutes}m, keeping ${event.keep}" +
            (event.directory?.let { ", in $it" } ?: "")
    }
    is AuditEvent.RestoreBurrow -> "$actor replaced the whole vault from a backup (" +
        "${event.projects} ${if (event.projects == 1) "project" else "projects"}, " +
        "${event.secrets} ${if (event.secrets == 1) "secret" else "secrets"}, " +
        "${event.values} ${if (event.values == 1) "value" else "values"}" +
        (if (event.includedAuditLog) ", and its audit history" else "") + ")"
    // This branch matches without is, so RotateBackupPassphrase is a single object compared by
    // equality rather than a class with fields. Its sentence never changes apart from the actor
    // and says nothing about the old or new passphrase.
    AuditEvent.RotateBackupPassphrase -> "$actor set a new backup passphrase"

    is AuditEvent.ChangeSettings -> "$actor changed burrow settings (auto-update=${event.autoUpdate})"
    is AuditEvent.ChangeTimeFormat -> "$actor set the burrow time format to '${event.format}'"

    // The three note events are singleton objects with no fields, so these sentences cannot say
    // which note was touched or show its content.
    AuditEvent.PostNote -> "$actor posted a burrow note"
    // Editing uses the definite article ('the burrow note'), while posting and deleting say 'a
    // burrow note'.
    AuditEvent.EditNote -> "$actor edited the burrow note"
    // Deletion carries no argument either, so the sentence is the same for every note the same
    // actor deletes.
    AuditEvent.DeleteNote -> "$actor deleted a burrow note"

    is AuditEvent.ChangeNetwork -> "$actor set the burrow domain to ${event.customDomain?.let { "'$it'" } ?: "(none)"}"
    is AuditEvent.ReplaceCertificate -> "$actor replaced the TLS certificate (${event.source})"
    is AuditEvent.ConfigureGeoip -> "$actor set the MaxMind credentials (account ${event.accountId})"
    // ClearGeoip is a field-less object, so unlike ConfigureGeoip above it cannot report which
    // account id the removed credentials belonged to.
    AuditEvent.ClearGeoip -> "$actor removed the MaxMind credentials"
    is AuditEvent.SetGeoipEnabled -> "$actor ${if (event.enabled) "turned IP data on" else "turned IP data off"}"
    is AuditEvent.RefreshGeoip -> "$actor ${
        if (event.installed) "updated the IP databases" else "checked for IP database updates"
    }"
    is AuditEvent.RestartBurrow -> "$actor restarted the burrow"
    is AuditEvent.RotateMasterKey -> "$actor rotated the master key to v${event.keyVersion}"

    is AuditEvent.ApplyUpdate -> "$actor installed update '${event.toVersion}' (from '${event.fromVersion}')"
    is AuditEvent.CheckUpdate -> "$actor checked for updates" +
        (if (event.updateAvailable && event.latest != null) " — ${event.latest} available" else " — up to date")
    is AuditEvent.ClaimBurrow -> "$actor claimed this burrow (as '${event.slug}')"

    is AuditEvent.Login -> "${event.username} signed in"
    is AuditEvent.LoginFailed -> "A sign-in as '${event.attemptedUsername}' failed from ${
        event.sourceIp ?: "an unknown address"
    }" + (event.reason?.let { ": $it" } ?: "")
    is AuditEvent.Logout -> "$actor signed out"
    is AuditEvent.ExecProxyError -> "$actor's ${event.operation} on machine '${event.machineName}' failed" +
        (event.message?.let { ": $it" } ?: "")
    is AuditEvent.AgentExec -> "$actor ran a command on machine '${event.machineName}'" +
        (if (event.timedOut) " (timed out)" else "")
    is AuditEvent.SignIn -> "$actor signed in"
    is AuditEvent.SignOut -> "$actor signed out"
    is AuditEvent.RevokeSession -> "$actor revoked a session"
    is AuditEvent.ChangeUsername -> "$actor changed their username from '${event.from}' to '${event.to}'"
    is AuditEvent.ChangeAvatar -> "$actor changed their profile image"
    is AuditEvent.ChangePassword -> if (event.signedOutOthers) {
        "$actor changed their account password and signed out other devices"
    } else {
        "$actor changed their account password"
    }

    is AuditEvent.CreateBootstrapToken -> "$actor created bootstrap token '${event.tokenName}'"
    is AuditEvent.RevokeBootstrapToken -> "$actor revoked bootstrap token '${event.tokenName}'"
    is AuditEvent.RevealBootstrapToken -> "$actor copied the command for bootstrap token '${event.tokenName}'"
    is AuditEvent.MachineBootstrapped -> "Machine '${event.machineName}' bootstrapped"

    is AuditEvent.CreateMachineToken -> "$actor created machine token '${event.tokenName}' (machines live ${
        formatDuration(event.machineLifetimeSeconds)
    }, ${event.grants.size} ${if (event.grants.size == 1) "grant" else "grants"})"
    is AuditEvent.RevokeMachineToken -> "$actor revoked machine token '${event.tokenName}'"
    is AuditEvent.RevealMachineToken -> "$actor copied the command for machine token '${event.tokenName}'"
    is AuditEvent.MachineTokenExpired -> "Machine token '${event.tokenName}' expired and no longer enrols machines"
    is AuditEvent.MachineEnrolled -> "Machine '${event.machineName}' enrolled through token '${event.tokenName}'"
    is AuditEvent.MachineEnrollDenied -> "An enrolment through '${event.tokenName}' was refused from ${
        event.sourceIp ?: "an unknown address"
    }: ${event.reason}"
    is AuditEvent.MachineExpired -> "Machine '${event.machineName}' reached the end of its lifetime" +
        (event.tokenName?.let { " (token '$it')" } ?: "")
    is AuditEvent.MachinesPurged -> "Removed ${event.count} expired ${
        if (event.count == 1) "machine" else "machines"
    } after the retention period: ${event.names.joinToString(", ") { "'$it'" }}"
    is AuditEvent.RevokeMachine -> "$actor revoked machine '${event.machineName}'"
    is AuditEvent.ApproveMachine -> "$actor approved machine '${event.machineName}'"
    is AuditEvent.DisableMachine -> "$actor disabled machine '${event.machineName}'"
    is AuditEvent.EnableMachine -> "$actor enabled machine '${event.machineName}'"
    is AuditEvent.RenameMachine -> "$actor renamed machine '${event.oldName}' to '${event.newName}'"
    is AuditEvent.GrantMachineAccess -> if (event.categories.isEmpty()) {
        "$actor removed machine '${event.machineName}' from project '${event.projectSlug}'"
    } else {
        "$actor granted machine '${event.machineName}' ${
            event.categories.joinToString(", ")
        } access in project '${event.projectSlug}'"
    }

    is AuditEvent.InviteMember -> "$actor invited ${event.email} as '${event.roleName}'"
    is AuditEvent.ChangeMemberRole -> "$actor moved ${event.email} onto the role '${event.roleName}'"
    is AuditEvent.SetMemberAccess -> if (event.disabled) {
        "$actor disabled ${event.email}'s access to this burrow"
    } else {
        "$actor restored ${event.email}'s access to this burrow"
    }
    is AuditEvent.RemoveMember -> if (event.pending) {
        "$actor withdrew the invitation to ${event.email}"
    } else {
        "$actor removed ${event.email} from this burrow"
    }

    is AuditEvent.SaveRole -> "${
        if (event.created) "$actor created the role '${event.roleName}'" else "$actor changed the role '${event.roleName}'"
    } (${event.capabilities.size} ${if (event.capabilities.size == 1) "permission" else "permissions"})"
    is AuditEvent.DeleteRole -> "$actor deleted the role '${event.roleName}'" +
        (event.reassignedTo?.let { ", moving its members to '$it'" } ?: "")

    is AuditEvent.ListMembers -> if (event.roles) {
        "$actor listed this burrow's roles"
    } else {
        "$actor listed this burrow's members"
    }
}

// Durations phrase cleanly: "30d", not "2592000s" and certainly not "0d".
private fun formatDuration(seconds: Long): String = when {
    // Branches are tried top to bottom, and the first whole unit wins: 2,592,000 s is 30 × 86,400,
    // which gives '30d'. The >= guard matters because 0 % 86,400 is also 0, so without it zero
    // would match here and print as days.
    seconds >= 86_400 && seconds % 86_400 == 0L -> "${seconds / 86_400}d"
    // This branch is reached for spans that are whole hours but not whole days. For example,
    // 90,000 s leaves 3,600 over a day, so it prints '25h' rather than falling into days.
    seconds >= 3_600 && seconds % 3_600 == 0L -> "${seconds / 3_600}h"
    // Anything of a minute or more that is not a whole number of hours is truncated to minutes by
    // integer division: 90 s prints '1m' and 3,661 s prints '61m', dropping the leftover seconds.
    // Below 60, including 0 and negative values, the else branch prints raw seconds, for example
    // '0s' or '-5s'.
    seconds >= 60 -> "${seconds / 60}m"
    else -> "${seconds}s"
}
