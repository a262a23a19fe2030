/*
 * Exposed table mapping for audit_events: one row per event, keyed by a UUID, with required actor,
 * action, severity, outcome, summary and details columns and nullable target, source IP, channel
 * and geo columns.
 */
package com.brinoza.burrow.audit.persistence

import java.util.UUID
import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

object AuditEventsTable : Table("audit_events") {
    val id = uuid("id")
    val at = long("at")
    val actorType = varchar("actor_type", 16)
    val actorId = varchar("actor_id", 64).nullable()
    val actorName = varchar("actor_name", 255)
    val actionCode = varchar("action_code", 64)
    val severity = varchar("severity", 16)
    val outcome = varchar("outcome", 16)
    val targetType = varchar("target_type", 32).nullable()
    val targetId = varchar("target_id", 64).nullable()
    val targetName = varchar("target_name", 255).nullable()
    val sourceIp = varchar("source_ip", 64).nullable()
    val clientChannel = varchar("client_channel", 16).nullable()
    /**
     * Holds at most two characters, so only a two-letter country code fits.
     */
    val geoCountry = varchar("geo_country", 2).nullable()
    val geoCity = varchar("geo_city", 128).nullable()
    val geoAsn = long("geo_asn").nullable()
    val geoOrg = varchar("geo_org", 255).nullable()
    val summary = text("summary")
    val details = text("details")

    /**
     * Only id is the key, and nothing here makes any other column unique.
     */
    override val primaryKey: PrimaryKey = PrimaryKey(id)
}
