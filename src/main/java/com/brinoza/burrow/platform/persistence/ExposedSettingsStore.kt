/*
 * Reads and writes application settings through Exposed, and each public call runs in its own
 * transaction. getSettings maps the first row of BurrowSettingsTable to a BurrowSettings, or
 * builds fixed defaults when the table is empty. saveSettings overwrites every column of the row
 * whose id is 1. The private helpers are Transaction extensions, so they can only run inside the
 * transaction block that the public method opens.
 */
package com.brinoza.burrow.platform.persistence

import com.brinoza.burrow.platform.core.BurrowSettings
import com.brinoza.burrow.platform.core.SettingsStore
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

class ExposedSettingsStore : SettingsStore {
    override fun getSettings(): BurrowSettings = transaction { readSettings() }

    override fun saveSettings(settings: BurrowSettings) {
        transaction { writeSettings(settings) }
    }

    /**
     * selectAll has no id filter, so whichever row comes back first is used; with the singleton
     * row, that is the row with id 1.
     */
    private fun Transaction.readSettings(): BurrowSettings {
        val row = BurrowSettingsTable.selectAll().firstOrNull()
        // The Elvis fallback applies only when no row exists. Its defaults include relay enabled,
        // a 1440-minute token TTL, self_signed certificates and the relative time format.
        return row?.let {
            BurrowSettings(
                displayName = it[BurrowSettingsTable.displayName],
                autoUpdate = it[BurrowSettingsTable.autoUpdate],
                restrictToLocalNetwork = it[BurrowSettingsTable.restrictToLocalNetwork],
                relayEnabled = it[BurrowSettingsTable.relayEnabled],
                remoteAccessPort = it[BurrowSettingsTable.remoteAccessPort],
                requireMachineApproval = it[BurrowSettingsTable.requireMachineApproval],
                machineTokenTtlMinutes = it[BurrowSettingsTable.machineTokenTtlMinutes],
                machineIpAllowlistEnabled = it[BurrowSettingsTable.machineIpAllowlistEnabled],
                customDomain = it[BurrowSettingsTable.customDomain],
                certMode = it[BurrowSettingsTable.certMode],
                acmeEmail = it[BurrowSettingsTable.acmeEmail],
                timeFormat = it[BurrowSettingsTable.timeFormat]
            )
        } ?: BurrowSettings(
            displayName = null,
            autoUpdate = false,
            restrictToLocalNetwork = false,
            relayEnabled = true,
            remoteAccessPort = null,
            requireMachineApproval = false,
            machineTokenTtlMinutes = 1440,
            machineIpAllowlistEnabled = false,
            customDomain = null,
            certMode = "self_signed",
            acmeEmail = null,
            timeFormat = "relative"
        ) // no row yet: return defaults
    }

    /**
     * Updates only the row with id 1 and returns how many rows the statement changed, which is
     * zero when that row has not been created.
     */
    private fun Transaction.writeSettings(settings: BurrowSettings): Int =
        BurrowSettingsTable.update ({ BurrowSettingsTable.id eq 1 }) {
            it[displayName] = settings.displayName
            it[autoUpdate] = settings.autoUpdate
            it[restrictToLocalNetwork] = settings.restrictToLocalNetwork
            it[relayEnabled] = settings.relayEnabled
            it[remoteAccessPort] = settings.remoteAccessPort
            it[requireMachineApproval] = settings.requireMachineApproval
            it[machineTokenTtlMinutes] = settings.machineTokenTtlMinutes
            it[machineIpAllowlistEnabled] = settings.machineIpAllowlistEnabled
            it[customDomain] = settings.customDomain
            it[certMode] = settings.certMode
            it[acmeEmail] = settings.acmeEmail
            it[timeFormat] = settings.timeFormat
        }

}
