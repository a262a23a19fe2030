/*
 * Defines the Exposed table that holds the application's settings as one row keyed by id, with one
 * column per BurrowSettings field and nullable columns for optional values.
 */
package com.brinoza.burrow.platform.persistence

import org.jetbrains.exposed.sql.Table

object BurrowSettingsTable : Table("burrow_settings") {
    val id = integer("id") // Always 1 — a singleton row
    val displayName = varchar("display_name", 80).nullable()

    // Updates and remote access
    val autoUpdate = bool("auto_update")
    val restrictToLocalNetwork = bool("restrict_to_local_network")
    val relayEnabled = bool("relay_enabled")
    val remoteAccessPort = integer("remote_access_port").nullable()

    // Network security
    val requireMachineApproval = bool("require_machine_approval")
    /**
     * Token lifetime in minutes; the store's fallback of 1440 is 24 hours.
     */
    val machineTokenTtlMinutes = integer("machine_token_ttl_minutes")
    val machineIpAllowlistEnabled = bool("machine_ip_allowlist_enabled")

    // SSL
    val customDomain = varchar("custom_domain", 253).nullable()
    val certMode = varchar("cert_mode", 20)
    val acmeEmail = varchar("acme_email", 254).nullable()

    // Display format preference
    val timeFormat = varchar("time_format", 16)

    /**
     * With id as the primary key, each id value can appear in at most one row.
     */
    override val primaryKey: PrimaryKey = PrimaryKey(id)
}
