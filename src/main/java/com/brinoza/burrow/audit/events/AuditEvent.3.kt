package com.brinoza.burrow.audit.events

/**
 * The closed set of things audit can record.
 */
sealed interface AuditEvent {
  /**
   * Each subtype must supply action, severity and target. Only details has a default, which is an
   * empty map.
   */
  val action: String
  val severity: AuditSeverity
  val target: AuditTarget?
  /** Extra, event-specific key/value context. */
  val details: Map<String, String>
    get() = emptyMap()

  // --- Authentication ---------------------------------------------------
  data class Login(val username: String, val accountId: String?, val sourceIp: String?) : AuditEvent {
    // Properties declared in a data class body, rather than the constructor, are left out of
    // equals, hashCode, copy and toString. Events therefore compare by constructor values alone.
    override val action = AuditAction.LOGIN
    override val severity get() = AuditSeverity.INFO
    // When the account id is null, the login has no target at all.
    override val target get() = accountId?.let { AuditTarget(AuditAction.TARGET_ACCOUNT, it, username) }
  }

  data class LoginFailed(val attemptedUsername: String, val sourceIp: String?, val reason: String?) : AuditEvent {
    override val action = AuditAction.LOGIN_FAILED
    override val severity get() = AuditSeverity.WARNING
    /**
     * The attempted name may match no account, so it is kept only as the target name and the id is
     * null.
     */
    override val target get() = AuditTarget(AuditAction.TARGET_ACCOUNT, null, attemptedUsername)
    override val details get() = buildMap {
      // A null reason leaves the key out instead of storing the text "null".
      reason?.let { put("reason", it) }
    }
  }

  data class Logout(val accountId: String?) : AuditEvent {
    override val action = AuditAction.LOGOUT
    override val severity get() = AuditSeverity.INFO
    /**
     * The account id fills both the id slot and the name slot.
     */
    override val target get() = accountId?.let { AuditTarget(AuditAction.TARGET_ACCOUNT, it, accountId) }
  }

  data class ExecProxyError(val machineName: String, val operation: String, val message: String?) : AuditEvent {
    override val action = AuditAction.EXEC_PROXY_ERROR
    override val severity get() = AuditSeverity.ERROR
    override val target get() = AuditTarget(AuditAction.TARGET_MACHINE, null, machineName)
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
    override val target get() = AuditTarget(AuditAction.TARGET_MACHINE, null, machineName)
  }

  data class ChangeRelay(val enabled: Boolean) : AuditEvent {
    override val action get() = "network.relay.change"
    override val severity get() = AuditSeverity.NOTICE
    override val target get() = AuditTarget("burrow", null, "relay")
    /**
     * Booleans and numbers are stored as their toString text. For example, enabled true becomes
     * "true".
     */
    override val details get() = mapOf("enabled" to enabled.toString())
  }

  data class ChangeNetworkRestriction(val restrictToLocal: Boolean, val port: Int) : AuditEvent {
    override val action get() = "network.restrict.change"
    override val severity get() = AuditSeverity.WARNING
    override val target get() = AuditTarget("burrow", null, "network")
    /**
     * Each get() builds a new map on every read, so the values always track the constructor
     * fields.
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
    override val details
      get() = buildMap {
        put("attempted", attempted)
        // The attempted value is always recorded, and the source IP only when it is known.
        sourceIp?.let { put("sourceIp", it) }
      }
  }

  /**
   * Only the number of entries is recorded, not the CIDRs themselves.
   */
  data class SetMachineIpAllowlist(val enabled: Boolean, val entries: Int) : AuditEvent {
    override val action get() = "machine.ip.allowlist.toggle"
    override val severity get() = AuditSeverity.HIGH
    override val target get() = AuditTarget("burrow", null, "machine-ip-allowlist")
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
    override val details get() = mapOf("cidr" to cidr)
  }

  data class TakeBackup(val name: String, val sizeBytes: Long, val pruned: Int) : AuditEvent {
    override val action get() = "backup.taken"
    override val severity get() = AuditSeverity.INFO
    override val target get() = AuditTarget("backup", null, name)
    /**
     * Because sizeBytes is a Long, sizes above Int.MAX_VALUE keep their full value, such as
     * "3221225472".
     */
    override val details get() = mapOf(
      "sizeBytes" to sizeBytes.toString(),
      "pruned" to pruned.toString(),
    )
  }

  data class BackupFailed(val reason: String) : AuditEvent {
    override val action get() = "backup.failed"
    override val severity get() = AuditSeverity.WARNING
    override val target get() = AuditTarget("burrow", null, "backups")
    override val details get() = mapOf("reason" to reason)
  }

  data class DownloadBackup(val name: String) : AuditEvent {
    override val action get() = "backup.downloaded"
    override val severity get() = AuditSeverity.HIGH
    override val target get() = AuditTarget("backup", null, name)
  }
}
