/*
 * Stores audit events as rows of AuditEventsTable and reads them back with filtering, paging and
 * per-action counts. record flattens the actor, event, target and geolocation into one row, with
 * the event details held as JSON text; toEntry and readGeo rebuild an AuditEntry from such a row.
 * buildQuery stacks optional free-text, actor, IP, severity and action constraints, then passes
 * the query to applyFilters for the subject and target-name constraints, which listActionCounts
 * also uses. Every read opens its own transaction, and the only state kept between calls is the
 * injected clock and geo lookup.
 */
package com.brinoza.burrow.audit.persistence

import com.brinoza.burrow.audit.events.ActorKind
import com.brinoza.burrow.audit.events.AuditActionRef
import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditActorRef
import com.brinoza.burrow.audit.events.AuditDescriber
import com.brinoza.burrow.audit.events.AuditEntry
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditFilter
import com.brinoza.burrow.audit.events.AuditGeo
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.audit.events.AuditOutcome
import com.brinoza.burrow.audit.events.AuditSeverity
import com.brinoza.burrow.audit.events.AuditTarget
import com.brinoza.geoip.GeoData
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.Query
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.andWhere
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.lowerCase
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

/**
 * Exposed-backed [AuditLog]. Every call runs inside an Exposed transaction.
 *
 * [clock] supplies the timestamp (epoch millis) of newly recorded rows.
 */
class ExposedAuditStore(
    private val clock: () -> Long,
    /** Resolve a source IP to geolocation. Defaults to "no geolocation". */
    private val geoLookup: (String?) -> GeoData? = { null },
) : AuditLog {

    // The default Json instance encodes details in record and decodes them in toEntry; rows are
    // read back only as a string-to-string map, so both sides must agree on that shape.
    private val json = Json

    override fun record(
        actor: AuditActor,
        event: AuditEvent,
        outcome: AuditOutcome,
        ip: String?,
        channel: String?,
    ) {
        // The summary is derived from the event and the actor's name.
        val target = event.target
        val summary = AuditDescriber.describe(event, actor.name)
        val detailsJson = json.encodeToString(event.details)
        // A throwing lookup counts as no geolocation, so lookup errors never stop an event from
        // being recorded. The lookup runs before the transaction opens, so a slow lookup does not
        // hold a database transaction.
        val geo = runCatching { geoLookup(ip) }.getOrNull()
        transaction {
            AuditEventsTable.insert {
                // Each call gets a fresh random id, so recording the same event twice yields two
                // rows.
                it[id] = UUID.randomUUID()
                // The clock is read inside the transaction, at insert time; this value is also the
                // sort key for findEvents.
                it[at] = clock()
                // Enum constants are stored by name and read back with valueOf in toEntry.
                // Renaming a constant makes older rows throw on read.
                it[actorType] = actor.type.name
                it[actorId] = actor.id
                it[actorName] = actor.name
                it[actionCode] = event.action
                it[severity] = event.severity.name
                it[AuditEventsTable.outcome] = outcome.name
                // All three target columns are null when the event has no target; toEntry checks
                // only targetType to decide whether a target exists.
                it[targetType] = target?.type
                it[targetId] = target?.id
                it[targetName] = target?.name
                it[sourceIp] = ip
                it[clientChannel] = channel
                it[AuditEventsTable.summary] = summary
                it[AuditEventsTable.details] = detailsJson
                it[geoCountry] = geo?.country
                it[geoCity] = geo?.city
                it[geoAsn] = geo?.asn
                it[geoOrg] = geo?.organisation
            }
        }
    }

    // Uses the same filters as findEvents, so the total matches the rows that paging walks
    // through.
    override fun countEvents(filter: AuditFilter): Long = transaction {
        buildQuery(filter).count()
    }

    override fun findEvents(filter: AuditFilter, limit: Int, offset: Long): List<AuditEntry> =
        transaction {
            // Rows come newest first; for example, limit 20 with offset 40 returns the third page
            // of 20.
            buildQuery(filter)
                .orderBy(AuditEventsTable.at to SortOrder.DESC)
                .limit(limit)
                .offset(offset)
                .map { it.toEntry() }
        }

    // Returns distinct name and type pairs over all rows and ignores any filter. The
    // case-insensitive sort happens in memory, and a name recorded under two actor types appears
    // twice.
    override fun listActors(): List<AuditActorRef> = transaction {
        AuditEventsTable
            .select(AuditEventsTable.actorName, AuditEventsTable.actorType)
            .withDistinct()
            .map {
                AuditActorRef(
                    name = it[AuditEventsTable.actorName],
                    type = ActorKind.valueOf(it[AuditEventsTable.actorType]),
                )
            }
            .sortedBy { it.name.lowercase() }
    }

    override fun listActionCounts(filter: AuditFilter): List<AuditActionRef> = transaction {
        // The same count expression is both a selected column and the sort key.
        val actionCount = AuditEventsTable.actionCode.count()
        // Only the subject and target-name constraints apply here; the query, actor, actor type,
        // IP, severity and action filters are ignored.
        applyFilters(
            AuditEventsTable.select(AuditEventsTable.actionCode, actionCount),
            filter,
        )
            .groupBy(AuditEventsTable.actionCode)
            .orderBy(actionCount to SortOrder.DESC)
            .map { AuditActionRef(it[AuditEventsTable.actionCode], it[actionCount]) }
    }

    /** The subject / target-names constraints shared by every filtered read. */
    private fun applyFilters(query: Query, filter: AuditFilter): Query {
        var q = query
        // The subject matches either the actor id or the target id exactly; a blank subject is
        // treated as absent.
        filter.subject?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            q = q.andWhere { (AuditEventsTable.actorId eq s) or (AuditEventsTable.targetId eq s) }
        }
        // Blank names are dropped, and if every name is blank, no target-name constraint is added.
        val names = filter.targetNames.map { it.trim() }.filter { it.isNotEmpty() }
        if (names.isNotEmpty()) {
            q = q.andWhere { AuditEventsTable.targetName inList names }
        }
        return q
    }

    /** Build the filtered query shared by [countEvents] and [findEvents]. */
    private fun buildQuery(filter: AuditFilter): Query {
        var query: Query = AuditEventsTable.selectAll()

        // This is a case-insensitive substring match over the summary, action code and target
        // name. For example, "Login" becomes "%login%", and any one column matching is enough.
        filter.query?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            val like = "%${s.lowercase()}%"
            query = query.andWhere {
                (AuditEventsTable.summary.lowerCase() like like) or
                    (AuditEventsTable.actionCode.lowerCase() like like) or
                    (AuditEventsTable.targetName.lowerCase() like like)
            }
        }
        // The actor name must match exactly, including case.
        filter.actor?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            query = query.andWhere { AuditEventsTable.actorName eq s }
        }
        // The value is compared with the stored enum constant name, so it must equal that name
        // exactly.
        filter.actorType?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            query = query.andWhere { AuditEventsTable.actorType eq s }
        }
        filter.ip?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            val like = "%${s.lowercase()}%"
            query = query.andWhere { AuditEventsTable.sourceIp.lowerCase() like like }
        }
        // Like the actor type, severity is matched against the stored constant name.
        filter.severity?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            query = query.andWhere { AuditEventsTable.severity eq s }
        }
        // Listed actions match any of them, while each filter above is combined with AND.
        val actions = filter.actions.map { it.trim() }.filter { it.isNotEmpty() }
        if (actions.isNotEmpty()) {
            query = query.andWhere { AuditEventsTable.actionCode inList actions }
        }

        // Subject and target-name constraints, shared with [listActionCounts].
        return applyFilters(query, filter)
    }

    // Each valueOf throws if a stored name no longer matches a current constant, so one such row
    // makes the whole findEvents call fail.
    private fun ResultRow.toEntry(): AuditEntry = AuditEntry(
        id = this[AuditEventsTable.id],
        at = this[AuditEventsTable.at],
        actor = AuditActor(
            type = ActorKind.valueOf(this[AuditEventsTable.actorType]),
            id = this[AuditEventsTable.actorId],
            name = this[AuditEventsTable.actorName],
        ),
        actionCode = this[AuditEventsTable.actionCode],
        severity = AuditSeverity.valueOf(this[AuditEventsTable.severity]),
        outcome = AuditOutcome.valueOf(this[AuditEventsTable.outcome]),
        target = this[AuditEventsTable.targetType]?.let {
            // A target exists only when targetType is non-null; a missing target name becomes an
            // empty string.
            AuditTarget(
                type = it,
                id = this[AuditEventsTable.targetId],
                name = this[AuditEventsTable.targetName].orEmpty(),
            )
        },
        sourceIp = this[AuditEventsTable.sourceIp],
        clientChannel = this[AuditEventsTable.clientChannel],
        summary = this[AuditEventsTable.summary],
        details = json.decodeFromString<Map<String, String>>(this[AuditEventsTable.details]),
        geo = readGeo(this),
    )

    // Returns null only when all four columns are null; any one value yields an AuditGeo whose
    // other fields stay null.
    private fun readGeo(row: ResultRow): AuditGeo? {
        val country = row[AuditEventsTable.geoCountry]
        val city = row[AuditEventsTable.geoCity]
        val asn = row[AuditEventsTable.geoAsn]
        val org = row[AuditEventsTable.geoOrg]
        if (country == null && city == null && asn == null && org == null) return null
        return AuditGeo(country, city, asn, org)
    }
}
