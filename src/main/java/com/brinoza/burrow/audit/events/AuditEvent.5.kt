package com.brinoza.burrow.audit.events

// Audit log events: each one names its action, severity and target, and may add extra details.
sealed interface AuditEvent {
  val action: String
  val severity: AuditSeverity
  val target: AuditTarget
  /**
   * Events without extra details inherit this empty map, which the data objects rely on.
   */
  val details: Map<String, String>
    get() = emptyMap()

  data class ReplaceCertificate(val source: String) : AuditEvent {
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
     * One class yields two action strings depending on the flag, so a search for this change must
     * match both geoip.enable and geoip.disable.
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
     * The target name is the version being installed rather than a fixed label, so each update is
     * filed under a different name; the prior version appears only in details.
     */
    override val target = AuditTarget("burrow", name = toVersion)
    override val details = mapOf("from" to fromVersion, "to" to toVersion)
  }

  data class CheckUpdate(val updateAvailable: Boolean, val latest: String?) : AuditEvent {
    override val action = "update.check"
    override val severity = AuditSeverity.INFO
    override val target = AuditTarget("burrow", name = "updates")
    /**
     * Map values must be non-null strings, so a missing latest version is logged as a dash rather
     * than dropped, and the key is always present.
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
     * Only this event passes an id to AuditTarget; the others identify their target by type and
     * name alone.
     */
    override val target = AuditTarget("machine", id = machineId, name = machineName)
  }

}
