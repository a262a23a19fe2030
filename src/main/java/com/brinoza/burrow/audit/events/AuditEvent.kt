/*
 * Defines the catalogue of audited actions as a sealed interface. Each member turns its own
 * constructor values into four things: an action string, a severity, an optional target and a
 * string-to-string details map. A caller builds one event value and reads those properties;
 * nothing here stores, sends or orders events. Members that do not override details fall back to
 * the interface's empty map. Optional values are either left out of the map or replaced by
 * placeholder text, depending on the event. No state is shared between events, so no call order is
 * needed.
 */
package com.brinoza.burrow.audit.events

/**
 * Every distinct audited action the server emits.
 *
 * Encoded as a sealed hierarchy so the compiler guarantees exhaustive matching: each event
 * knows its own [action] string, the [target] it refers to, and the [details] to attach.
 *
 * [action] is pinned as a stable string rather than derived from the Kotlin type name.
 */
sealed interface AuditEvent {
    /** Stable action string. */
    val action: String

    /** Default severity for this event family. */
    val severity: AuditSeverity

    /** What was acted upon. */
    val target: AuditTarget?

    /** Extra details; empty unless an event supplies its own. */
    val details: Map<String, String>
        get() = emptyMap()

    /**
     * Helper for constructing default metadata.
     */
    object ActionDefaults {
        // Returns an empty map whichever event is passed. Members that delegate here therefore end
        // up with the same details as members that keep the interface's default getter.
        fun defaultDetails(event: AuditEvent): Map<String, String> = emptyMap()
    }

    /**
     * Only constructor parameters take part in a data class's equals, hashCode and toString. Here
     * that is just slug, so two CreateProject events with the same slug are equal, and the body
     * properties never affect equality.
     */
    data class CreateProject(
        val slug: String,
    ) : AuditEvent {
        /**
         * A plain initializer makes this a stored field, set once when the event is built. The
         * get() form used by later members recomputes on every read instead. Both forms yield the
         * same literal here.
         */
        override val action = "project.create"
        override val severity = AuditSeverity.NOTICE
        /**
         * The id is passed positionally as null and the slug fills name. For example, slug "web"
         * gives a project-type target named web.
         */
        override val target = AuditTarget(type = "project", null, name = slug)
        /**
         * The details are a fixed text naming three environments. The map is the same for every
         * slug and reads no constructor value.
         */
        override val details = mapOf("environments" to "dev, staging, prod")
    }

    data class RenameProject(
        val oldSlug: String,
        val newSlug: String,
    ) : AuditEvent {
        /**
         * Project create and rename are NOTICE, delete is WARNING and reorder is INFO. The same
         * split holds for environments further down.
         */
        override val action = "project.rename"
        override val severity = AuditSeverity.NOTICE
        /**
         * The target carries the new slug, so a rename from api to core is recorded against core.
         * oldSlug appears in none of action, target or details; it shows only in the data class's
         * own toString.
         */
        override val target = AuditTarget(type = "project", null, name = newSlug)
    }

    data class DeleteProject(
        val slug: String,
    ) : AuditEvent {
        override val action = "project.delete"
        override val severity = AuditSeverity.WARNING
        override val target = AuditTarget(type = "project", null, name = slug)
    }

    data class ReorderProjects(
        val order: List<String>,
    ) : AuditEvent {
        override val action = "project.reorder"
        override val severity = AuditSeverity.INFO
        /**
         * The target name is the fixed word order, not a slug. The new sequence itself travels in
         * details.
         */
        override val target = AuditTarget(type = "project", null, name = "order")
        /**
         * This getter rebuilds the map on every read and joins the list with bare commas. For
         * example, ["a", "b", "c"] gives "a,b,c", and an empty list gives an empty string with no
         * placeholder.
         */
        override val details: Map<String, String>
            get() = mapOf("order" to order.joinToString(","))
    }

    data class CreateEnvironment(
        val projectSlug: String,
        val envSlug: String,
        val category: String,
    ) : AuditEvent {
        override val action = "environment.create"
        override val severity = AuditSeverity.NOTICE
        /**
         * The target name joins the project and environment slugs with a slash. For example, shop
         * and prod give "shop/prod".
         */
        override val target = AuditTarget(type = "environment", null, name = "$projectSlug/$envSlug")
        /**
         * category is copied through as given, under the key category.
         */
        override val details = mapOf("category" to category)
    }

    data class RenameEnvironment(
        val projectSlug: String,
        val oldSlug: String,
        val newSlug: String,
    ) : AuditEvent {
        override val action = "environment.rename"
        override val severity = AuditSeverity.NOTICE
        /**
         * As with projects, the target uses the new slug, so shop with old dev and new test gives
         * "shop/test".
         */
        override val target = AuditTarget(type = "environment", null, name = "$projectSlug/$newSlug")
    }

    data class DeleteEnvironment(
        val projectSlug: String,
        val envSlug: String,
    ) : AuditEvent {
        override val action = "environment.delete"
        override val severity = AuditSeverity.WARNING
        /**
         * This builds the same slash-joined name as CreateEnvironment, so create and delete
         * entries for one environment share a target name.
         */
        override val target = AuditTarget(type = "environment", null, name = "$projectSlug/$envSlug")
    }

    data class WriteSecret(
        val projectSlug: String,
        val envSlug: String,
        val name: String,
        val version: Int,
    ) : AuditEvent {
        override val action = "secret.write"
        override val severity = AuditSeverity.NOTICE
        /**
         * Secret targets add the secret name as a third path segment. For example, shop, prod and
         * DB_URL give "shop/prod/DB_URL".
         */
        override val target = AuditTarget(type = "secret", null, name = "$projectSlug/$envSlug/$name")
        /**
         * The version number is written as decimal text, so version 3 becomes "3".
         */
        override val details = mapOf("version" to version.toString())
    }

    /**
     * Emitted when a secret is read.
     */
    data class ReadSecret(
        val projectSlug: String,
        val envSlug: String,
        val name: String,
        val version: Int? = null,
        val field: String? = null,
    ) : AuditEvent {
        /**
         * From this member onward most properties use get() and are recomputed on each read rather
         * than stored.
         */
        override val action: String get() = "secret.read"

        override val severity: AuditSeverity get() = AuditSeverity.INFO

        /**
         * Only the type and name are passed. id is omitted, so whatever default AuditTarget
         * declares for that parameter applies.
         */
        override val target: AuditTarget get() = AuditTarget("secret", name = "$projectSlug/$envSlug/$name")

        /**
         * Each key is put only when its value is non-null. Version 2 with no field gives
         * {version=2}, field "password" alone gives {field=password}, and both null give an empty
         * map.
         */
        override val details: Map<String, String> get() =
            buildMap {
                version?.let { put("version", it.toString()) }
                // Inside a property getter, the bare word field names that property's backing
                // field. The this@ReadSecret label is needed to read the constructor property
                // called field instead.
                this@ReadSecret.field?.let { put("field", it) }
            }
    }

    /**
     * Emitted when the secrets of an environment are listed.
     */
    data class ListSecrets(
        val projectSlug: String,
        val envSlug: String,
    ) : AuditEvent {
        override val action: String get() = "secret.list"

        override val severity: AuditSeverity get() = AuditSeverity.INFO

        /**
         * A listing is recorded against the environment, as project/env, with target type
         * environment rather than secret.
         */
        override val target: AuditTarget get() = AuditTarget("environment", name = "$projectSlug/$envSlug")

        /**
         * This delegates to ActionDefaults, which returns an empty map, so the result matches the
         * interface default.
         */
        override val details: Map<String, String> get() = ActionDefaults.defaultDetails(this)
    }

    /**
     * Emitted when secrets in an environment are reordered.
     */
    data class ReorderSecrets(
        val projectSlug: String,
        val envSlug: String,
        val order: List<String>,
    ) : AuditEvent {
        override val action: String get() = "secret.reorder"

        override val severity: AuditSeverity get() = AuditSeverity.INFO

        /**
         * Like ListSecrets, this targets the environment path, not any single secret.
         */
        override val target: AuditTarget get() = AuditTarget("environment", name = "$projectSlug/$envSlug")

        /**
         * The order list is joined with bare commas, exactly as in ReorderProjects, so an empty
         * list yields an empty string.
         */
        override val details: Map<String, String> get() = mapOf("order" to order.joinToString(","))
    }

    /**
     * Emitted when a machine client lists projects.
     */
    data object ListProjectAccess : AuditEvent {
        /**
         * A data object has one shared instance and its toString is its name. With no constructor
         * values, every property here is a constant.
         */
        override val action: String get() = "machine.projects.list"

        override val severity: AuditSeverity get() = AuditSeverity.INFO

        /**
         * The literal type burrow marks server-wide targets throughout this interface. The name
         * tells them apart, here projects.
         */
        override val target: AuditTarget get() = AuditTarget("burrow", name = "projects")

        override val details: Map<String, String> get() = ActionDefaults.defaultDetails(this)
    }

    /**
     * Emitted when a machine client lists secrets.
     */
    data object ListSecretAccess : AuditEvent {
        override val action: String get() = "machine.secrets.list"

        override val severity: AuditSeverity get() = AuditSeverity.INFO

        override val target: AuditTarget get() = AuditTarget("burrow", name = "secrets")

        override val details: Map<String, String> get() = ActionDefaults.defaultDetails(this)
    }

    /**
     * Emitted when a secret is deleted.
     */
    data class DeleteSecret(
        val projectSlug: String,
        val envSlug: String,
        val name: String,
    ) : AuditEvent {
        override val action: String get() = "secret.delete"

        /**
         * Deleting a secret is WARNING, matching project and environment deletes.
         */
        override val severity: AuditSeverity get() = AuditSeverity.WARNING

        override val target: AuditTarget get() = AuditTarget("secret", name = "$projectSlug/$envSlug/$name")

        override val details: Map<String, String> get() = ActionDefaults.defaultDetails(this)
    }

    /**
     * Emitted when a user reverts a secret back to an older version.
     */
    data class RevertSecret(
        val projectSlug: String,
        val envSlug: String,
        val name: String,
        val fromVersion: Int,
        val toVersion: Int,
    ) : AuditEvent {
        override val action: String get() = "secret.revert"

        override val severity: AuditSeverity get() = AuditSeverity.NOTICE

        /**
         * The target builds the same three-segment path as the other secret events.
         */
        override val target: AuditTarget get() = AuditTarget("secret", name = "$projectSlug/$envSlug/$name")

        /**
         * Both versions are kept as decimal text. Reverting from 5 back to 2 gives fromVersion=5
         * and toVersion=2.
         */
        override val details: Map<String, String> get() =
            mapOf(
                "fromVersion" to fromVersion.toString(),
                "toVersion" to toVersion.toString(),
            )
    }

    /**
     * Emitted when a secret is renamed within a project.
     */
    data class RenameSecret(
        val projectSlug: String,
        val oldName: String,
        val newName: String,
    ) : AuditEvent {
        override val action: String get() = "secret.rename"

        override val severity: AuditSeverity get() = AuditSeverity.NOTICE

        /**
         * Unlike the other secret targets, this name has only two segments, project and new name,
         * with no environment. For example, shop and API_KEY give "shop/API_KEY".
         */
        override val target: AuditTarget get() = AuditTarget("secret", name = "$projectSlug/$newName")

        override val details: Map<String, String> get() = ActionDefaults.defaultDetails(this)
    }

    // --- Authentication ---------------------------------------------------
    data class Login(val username: String, val accountId: String?, val sourceIp: String?) : AuditEvent {
        /**
         * The action string and the account target type come from AuditAction constants rather
         * than literals. username and sourceIp are not copied into details, which stay the empty
         * default.
         */
        override val action = AuditAction.LOGIN
        override val severity get() = AuditSeverity.INFO
        /**
         * The target is null when accountId is null, which the interface's nullable type allows.
         * Otherwise the account id fills id and the username fills name.
         */
        override val target get() = accountId?.let { AuditTarget(AuditAction.TARGET_ACCOUNT, it, username) }
    }

    data class LoginFailed(val attemptedUsername: String, val sourceIp: String?, val reason: String?) : AuditEvent {
        override val action = AuditAction.LOGIN_FAILED
        override val severity get() = AuditSeverity.WARNING
        /**
         * The target always exists here, with a null id and the username exactly as it was
         * attempted.
         */
        override val target get() = AuditTarget(AuditAction.TARGET_ACCOUNT, null, attemptedUsername)
        /**
         * reason is added only when non-null, so a null reason gives empty details. sourceIp is
         * not put in the map.
         */
        override val details get() = buildMap {
            reason?.let { put("reason", it) }
        }
    }

    data class Logout(val accountId: String?) : AuditEvent {
        override val action = AuditAction.LOGOUT
        override val severity get() = AuditSeverity.INFO
        /**
         * When an id is present, the same string fills both id and name. A null accountId gives a
         * null target.
         */
        override val target get() = accountId?.let { AuditTarget(AuditAction.TARGET_ACCOUNT, it, accountId) }
    }

    data class ExecProxyError(val machineName: String, val operation: String, val message: String?) : AuditEvent {
        override val action = AuditAction.EXEC_PROXY_ERROR
        /**
         * Proxy errors are HIGH, the top severity level used in this interface.
         */
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget(AuditAction.TARGET_MACHINE, null, machineName)
        /**
         * operation is always put first, and message is added only when non-null. For example,
         * operation exec with a null message gives {operation=exec}.
         */
        override val details get() = buildMap { put("operation", operation); message?.let { put("message", it) } }
    }

    data class AgentExec(
        val machineName: String,
        val command: String,
        val timedOut: Boolean,
        val exceptionClass: String?,
    ) : AuditEvent {
        override val action = AuditAction.AGENT_EXEC
        override val severity get() = AuditSeverity.INFO
        /**
         * There is no details override, so command, timedOut and exceptionClass stay out of the
         * map, which remains empty.
         */
        override val target get() = AuditTarget(AuditAction.TARGET_MACHINE, null, machineName)
    }

    data class ChangeRelay(val enabled: Boolean) : AuditEvent {
        override val action get() = "network.relay.change"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("burrow", null, "relay")
        /**
         * Booleans are written with toString, so true becomes "true".
         */
        override val details get() = mapOf("enabled" to enabled.toString())
    }

    data class ChangeNetworkRestriction(val restrictToLocal: Boolean, val port: Int) : AuditEvent {
        override val action get() = "network.restrict.change"
        override val severity get() = AuditSeverity.WARNING
        override val target get() = AuditTarget("burrow", null, "network")
        /**
         * Both values become text. For example, restrictToLocal true with port 8443 gives
         * {restrictToLocal=true, port=8443} in that order.
         */
        override val details
            get() = mapOf(
                "restrictToLocal" to restrictToLocal.toString(),
                "port" to port.toString(),
            )
    }

    data class ChangeSecuritySettings(
        val requireMachineApproval: Boolean,
        val tokenTtlMinutes: Int,
    ) : AuditEvent {
        override val action get() = "security.change"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("burrow", null, "security")
        /**
         * Both settings are always written. For example, approval off with a 60-minute TTL gives
         * requireMachineApproval=false and tokenTtlMinutes=60.
         */
        override val details
            get() = mapOf(
                "requireMachineApproval" to requireMachineApproval.toString(),
                "tokenTtlMinutes" to tokenTtlMinutes.toString(),
            )
    }

    // --- Machine IP allow-list ----------------------------------------------
    data class MachineIpDenied(
        val machineName: String,
        val sourceIp: String?,
        val attempted: String,
    ) : AuditEvent {
        override val action get() = "machine.ip.denied"
        override val severity get() = AuditSeverity.WARNING
        override val target get() = AuditTarget("machine", null, machineName)
        /**
         * attempted is always present. sourceIp is added after it only when known, and buildMap
         * keeps this insertion order.
         */
        override val details
            get() = buildMap {
                put("attempted", attempted)
                sourceIp?.let { put("sourceIp", it) }
            }
    }

    data class SetMachineIpAllowlist(val enabled: Boolean, val entries: Int) : AuditEvent {
        override val action get() = "machine.ip.allowlist.toggle"
        /**
         * Toggling the allow-list is HIGH, while adding or removing single entries below is
         * NOTICE.
         */
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("burrow", null, "machine-ip-allowlist")
        /**
         * entries is an integer written as text, recorded alongside the new enabled state.
         */
        override val details
            get() = mapOf(
                "enabled" to enabled.toString(),
                "entries" to entries.toString(),
            )
    }

    data class AddAllowedIp(val cidr: String, val label: String?) : AuditEvent {
        override val action get() = "machine.ip.allowlist.add"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("machine-ip", null, cidr)
        /**
         * cidr appears both as the target name and in details. label is added only when non-null.
         */
        override val details
            get() = buildMap {
                put("cidr", cidr)
                label?.let { put("label", it) }
            }
    }

    data class RemoveAllowedIp(val cidr: String) : AuditEvent {
        override val action get() = "machine.ip.allowlist.remove"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("machine-ip", null, cidr)
        /**
         * The removal records only the cidr, both as the target name and as the single details
         * entry.
         */
        override val details get() = mapOf("cidr" to cidr)
    }

    data class TakeBackup(val name: String, val sizeBytes: Long, val pruned: Int) : AuditEvent {
        override val action get() = "backup.taken"
        override val severity get() = AuditSeverity.INFO
        override val target get() = AuditTarget("backup", null, name)
        /**
         * Sizes and counts are raw decimal text with no unit formatting. For example, a
         * 1048576-byte backup that pruned 2 old ones gives sizeBytes=1048576 and pruned=2.
         */
        override val details get() = mapOf(
            "sizeBytes" to sizeBytes.toString(),
            "pruned" to pruned.toString(),
        )
    }

    data class BackupFailed(val reason: String) : AuditEvent {
        override val action get() = "backup.failed"
        override val severity get() = AuditSeverity.WARNING
        /**
         * A failure carries no backup name, so the target is the server-wide backups entry and the
         * reason goes into details.
         */
        override val target get() = AuditTarget("burrow", null, "backups")
        override val details get() = mapOf("reason" to reason)
    }

    data class DownloadBackup(val name: String) : AuditEvent {
        override val action get() = "backup.downloaded"
        /**
         * Downloading a backup is HIGH, as are restoring and rotating the backup passphrase.
         */
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("backup", null, name)
    }

    data class VerifyBackup(
        val name: String,
        val ok: Boolean,
        val ownPassphrase: Boolean,
    ) : AuditEvent {
        override val action get() = "backup.verified"
        override val severity get() = AuditSeverity.INFO
        override val target get() = AuditTarget(type = "backup", null, name = name)
        /**
         * Both flags are written as "true" or "false" text.
         */
        override val details get() = mapOf("ok" to ok.toString(), "ownPassphrase" to ownPassphrase.toString())
    }

    data class DeleteBackup(val name: String) : AuditEvent {
        override val action get() = "backup.deleted"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(type = "backup", null, name = name)
    }

    data class ChangeBackupSettings(
        val enabled: Boolean,
        val intervalMinutes: Int,
        val keep: Int,
        val directory: String?,
    ) : AuditEvent {
        override val action get() = "backup.settings"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(type = "burrow", null, name = "backups")
        /**
         * Three settings are always written in a fixed order. directory is added last, and only
         * when non-null, so a null directory gives three keys.
         */
        override val details get() = buildMap {
            put("enabled", enabled.toString())
            put("intervalMinutes", intervalMinutes.toString())
            put("keep", keep.toString())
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
        override val target get() = AuditTarget(type = "burrow", null, name = "vault")
        /**
         * takenAt is written as the raw Long digits with no date formatting. Every count is also
         * plain decimal text, and burrowVersion is copied as given.
         */
        override val details get() = mapOf(
            "takenAt" to takenAt.toString(),
            "burrowVersion" to burrowVersion,
            "projects" to projects.toString(),
            "secrets" to secrets.toString(),
            "values" to values.toString(),
            "includedAuditLog" to includedAuditLog.toString(),
        )
    }

    data object RotateBackupPassphrase : AuditEvent {
        /**
         * With no constructor values and no details override, this object records only the action
         * and target.
         */
        override val action get() = "backup.passphrase"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget(type = "burrow", null, name = "backups")
    }

    data class ChangeSettings(val autoUpdate: Boolean) : AuditEvent {
        override val action get() = "settings.change"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(type = "burrow", null, name = "settings")
        override val details get() = mapOf("autoUpdate" to autoUpdate.toString())
    }

    data class ChangeTimeFormat(val format: String) : AuditEvent {
        override val action get() = "settings.timeformat"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(type = "burrow", null, name = "time-format")
        override val details get() = mapOf("format" to format)
    }

    data object PostNote : AuditEvent {
        /**
         * PostNote, EditNote and DeleteNote share one target. Only the action string tells them
         * apart.
         */
        override val action get() = "note.post"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(type = "burrow", null, name = "note")
    }

    data object EditNote : AuditEvent {
        override val action get() = "note.edit"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(type = "burrow", null, name = "note")
    }

    data object DeleteNote : AuditEvent {
        override val action get() = "note.delete"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(type = "burrow", null, name = "note")
    }

    data class ChangeNetwork(val customDomain: String?) : AuditEvent {
        override val action get() = "network.change"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget(type = "burrow", null, name = "network")
        /**
         * A null domain is written as the text "(none)", so the key customDomain is always
         * present.
         */
        override val details get() = mapOf("customDomain" to (customDomain ?: "(none)"))
    }

    data class ReplaceCertificate(val source: String) : AuditEvent {
        /**
         * Stored initializers return from here: each value is fixed when the event is built.
         */
        override val action = "tls.replace"
        override val severity = AuditSeverity.WARNING
        override val target = AuditTarget("burrow", name = "tls-certificate")
        override val details = mapOf("source" to source)
    }

    data object RestartBurrow : AuditEvent {
        override val action = "burrow.restart"
        override val severity = AuditSeverity.NOTICE
        override val target = AuditTarget("burrow", name = "restart")
    }

    data class ConfigureGeoip(val accountId: String) : AuditEvent {
        override val action = "geoip.configure"
        override val severity = AuditSeverity.WARNING
        /**
         * The four GeoIP events share the target name ip-data. accountId is copied into details as
         * given.
         */
        override val target = AuditTarget("burrow", name = "ip-data")
        override val details = mapOf("accountId" to accountId)
    }

    data object ClearGeoip : AuditEvent {
        override val action = "geoip.clear"
        override val severity = AuditSeverity.NOTICE
        override val target = AuditTarget("burrow", name = "ip-data")
    }

    data class SetGeoipEnabled(val enabled: Boolean) : AuditEvent {
        /**
         * The action is chosen once at construction. enabled true gives "geoip.enable" and false
         * gives "geoip.disable", while details still record the flag.
         */
        override val action = if (enabled) "geoip.enable" else "geoip.disable"
        override val severity = AuditSeverity.NOTICE
        override val target = AuditTarget("burrow", name = "ip-data")
        override val details = mapOf("enabled" to enabled.toString())
    }

    data class RefreshGeoip(val installed: Boolean) : AuditEvent {
        override val action = "geoip.refresh"
        override val severity = AuditSeverity.INFO
        override val target = AuditTarget("burrow", name = "ip-data")
        override val details = mapOf("installed" to installed.toString())
    }

    data class RotateMasterKey(val keyVersion: Int) : AuditEvent {
        override val action = "encryption.rotate"
        override val severity = AuditSeverity.WARNING
        override val target = AuditTarget("burrow", name = "master-key")
        override val details = mapOf("keyVersion" to keyVersion.toString())
    }

    data class ApplyUpdate(val fromVersion: String, val toVersion: String) : AuditEvent {
        override val action = "update.apply"
        override val severity = AuditSeverity.NOTICE
        /**
         * The target name is the version being applied. It is repeated in details under to, next
         * to from.
         */
        override val target = AuditTarget("burrow", name = toVersion)
        override val details = mapOf("from" to fromVersion, "to" to toVersion)
    }

    data class CheckUpdate(val updateAvailable: Boolean, val latest: String?) : AuditEvent {
        override val action = "update.check"
        override val severity = AuditSeverity.INFO
        override val target = AuditTarget("burrow", name = "updates")
        /**
         * A null latest version is written as a dash, so both keys are always present.
         */
        override val details =
            mapOf(
                "updateAvailable" to updateAvailable.toString(),
                "latest" to (latest ?: "—"),
            )
    }

    data class CreateBootstrapToken(val tokenName: String) : AuditEvent {
        override val action = "machine.token.create"
        override val severity = AuditSeverity.NOTICE
        /**
         * The three bootstrap-token events record only the token name and carry empty details.
         */
        override val target = AuditTarget("bootstrap-token", name = tokenName)
    }

    data class RevokeBootstrapToken(val tokenName: String) : AuditEvent {
        override val action = "machine.token.revoke"
        override val severity = AuditSeverity.NOTICE
        override val target = AuditTarget("bootstrap-token", name = tokenName)
    }

    data class RevealBootstrapToken(val tokenName: String) : AuditEvent {
        override val action = "machine.token.reveal"
        override val severity = AuditSeverity.NOTICE
        override val target = AuditTarget("bootstrap-token", name = tokenName)
    }

    data class MachineBootstrapped(
        val machineId: String,
        val machineName: String,
    ) : AuditEvent {
        override val action = "machine.bootstrap"
        override val severity = AuditSeverity.NOTICE
        /**
         * This is the first machine target here to pass a real id, using named arguments for id
         * and name.
         */
        override val target = AuditTarget("machine", id = machineId, name = machineName)
    }

    data class CreateMachineToken(
        val tokenName: String,
        val machineLifetimeSeconds: Long,
        val expiresAt: Long,
        val grants: List<String>
    ) : AuditEvent {
        override val action get() = "machine.mtoken.create"
        /**
         * Creating or revealing a machine token is WARNING, while revealing a bootstrap token is
         * NOTICE.
         */
        override val severity get() = AuditSeverity.WARNING
        override val target get() = AuditTarget("machine-token", null, tokenName)
        /**
         * grants are comma-joined and the placeholder replaces only an empty result. [] gives
         * "(none)", ["read", "write"] gives "read,write", and [""] also gives "(none)" because it
         * joins to an empty string.
         */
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
        /**
         * The enrolling token's name goes under the key token, and expiresAt is written as raw
         * digits.
         */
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
        /**
         * reason is always put first, and sourceIp is added only when non-null.
         */
        override val details: Map<String, String>
            get() = buildMap {
                put("reason", reason)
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
        /**
         * A null tokenName leaves the map empty. Otherwise the token name is the only entry.
         */
        override val details: Map<String, String>
            get() = buildMap {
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
         * count is taken from the caller, not from names.size, so the two are written
         * independently. For example, names ["a", "b"] become "a,b".
         */
        override val details: Map<String, String>
            get() = mapOf(
                "count" to count.toString(),
                "names" to names.joinToString(",")
            )
    }

    /** Machine events ------------------------------------------------------ */

    data class RevokeMachine(val machineId: String, val machineName: String) : AuditEvent {
        override val action get() = "machine.revoke"
        override val severity get() = AuditSeverity.WARNING
        /**
         * Revoking and disabling a machine are WARNING, while approving and enabling are NOTICE.
         */
        override val target get() = AuditTarget("machine", id = machineId, name = machineName)
    }

    data class ApproveMachine(val machineId: String, val machineName: String) : AuditEvent {
        override val action get() = "machine.approve"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("machine", id = machineId, name = machineName)
    }

    data class DisableMachine(val machineId: String, val machineName: String) : AuditEvent {
        override val action get() = "machine.disable"
        override val severity get() = AuditSeverity.WARNING
        override val target get() = AuditTarget("machine", id = machineId, name = machineName)
    }

    data class EnableMachine(val machineId: String, val machineName: String) : AuditEvent {
        override val action get() = "machine.enable"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("machine", id = machineId, name = machineName)
    }

    data class RenameMachine(
        val machineId: String,
        val oldName: String,
        val newName: String,
    ) : AuditEvent {
        override val action get() = "machine.rename"
        override val severity get() = AuditSeverity.NOTICE
        /**
         * The id stays the same across a rename while the name becomes the new one. oldName
         * appears in none of the properties.
         */
        override val target get() = AuditTarget("machine", id = machineId, name = newName)
    }

    data class GrantMachineAccess(
        val machineId: String,
        val machineName: String,
        val projectSlug: String,
        val categories: List<String>,
    ) : AuditEvent {
        override val action get() = "machine.access.change"
        override val severity get() = AuditSeverity.WARNING
        override val target get() = AuditTarget("machine", id = machineId, name = machineName)
        /**
         * An empty category list is written as "(none)". Otherwise categories are comma-joined in
         * the order given, without sorting.
         */
        override val details get() = mapOf(
            "project" to projectSlug,
            "categories" to categories.joinToString(",").ifEmpty { "(none)" },
        )
    }

    /** Burrow / auth events ------------------------------------------------ */

    data class ClaimBurrow(val slug: String) : AuditEvent {
        override val action get() = "burrow.claim"
        /**
         * Claiming the server is HIGH and targets the server by the claimed slug.
         */
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("burrow", id = null, name = slug)
    }

    data object SignIn : AuditEvent {
        override val action get() = "auth.signin"
        /**
         * SignIn and SignOut share the target name session. Only the action differs.
         */
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("burrow", id = null, name = "session")
    }

    data object SignOut : AuditEvent {
        override val action get() = "auth.signout"
        override val severity get() = AuditSeverity.NOTICE
        override val target get() = AuditTarget("burrow", id = null, name = "session")
    }

    data class RevokeSession(val sessionId: String) : AuditEvent {
        override val action get() = "session.revoke"
        override val severity get() = AuditSeverity.WARNING
        /**
         * The session id fills both id and name of the target.
         */
        override val target get() = AuditTarget("session", id = sessionId, name = sessionId)
    }

    data class ChangeUsername(val from: String, val to: String) : AuditEvent {
        override val action get() = "account.username"
        override val severity get() = AuditSeverity.NOTICE
        /**
         * The target is named after the new username. Both old and new names are written to
         * details.
         */
        override val target get() = AuditTarget("account", null, to)
        override val details get() = mapOf("from" to from, "to" to to)
    }

    data class ChangeAvatar(val to: String) : AuditEvent {
        override val action get() = "account.avatar"
        override val severity get() = AuditSeverity.INFO
        /**
         * The new avatar value is both the target name and the single details entry.
         */
        override val target get() = AuditTarget("account", null, to)
        override val details get() = mapOf("to" to to)
    }

    /** [signedOutOthers] tells whether the change also signed the user out on their other devices. */
    data class ChangePassword(val signedOutOthers: Boolean) : AuditEvent {
        override val action get() = "account.password"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("account", null, "password")
        /**
         * The details key signedOutOtherDevices differs from the property name signedOutOthers.
         */
        override val details get() = mapOf("signedOutOtherDevices" to signedOutOthers.toString())
    }

    data class InviteMember(val email: String, val roleName: String) : AuditEvent {
        override val action get() = "member.invite"
        override val severity get() = AuditSeverity.HIGH
        override val target get() = AuditTarget("member", null, email)
        /**
         * The member's email is the target name, and the role goes under the key role.
         */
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
        /**
         * disabled true means the member's access was turned off. It is written as "true" or
         * "false".
         */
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
        /**
         * The details key is withdrawnInvitation, not pending, and holds the same boolean as text.
         */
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
        /**
         * Capabilities are sorted before joining, so ["write", "read"] and ["read", "write"] both
         * give "read,write". An empty list gives "(none)".
         */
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
         * A null reassignedTo is written as "(nobody held it)", so the key movedTo is always
         * present.
         */
        override val details get() = mapOf("movedTo" to (reassignedTo ?: "(nobody held it)"))
    }

    /** Records a listing of either the roles or the members; it carries no details. */
    data class ListMembers(val roles: Boolean) : AuditEvent {
        /**
         * One flag picks both strings. roles true gives action role.list with target roles, and
         * false gives member.list with target members.
         */
        override val action get() = if (roles) "role.list" else "member.list"
        override val severity get() = AuditSeverity.INFO
        override val target get() = AuditTarget("burrow", null, if (roles) "roles" else "members")
    }

}
