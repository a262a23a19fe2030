package com.brinoza.burrow.audit.events

/**
 * The audit log: one write form for every caller, and the filtered reads the audit routes use.
 */
interface AuditLog {
    /** Records [event] done by [actor]; [ip] is the client address and [channel] the client kind, when known. */
    fun record(
        actor: AuditActor,
        event: AuditEvent,
        outcome: AuditOutcome = AuditOutcome.SUCCESS,
        ip: String? = null,
        channel: String? = null,
    )

    /** Number of entries matching [filter], across all pages. */
    fun countEvents(filter: AuditFilter): Long

    /** One page of entries matching [filter], newest first. */
    fun findEvents(filter: AuditFilter, limit: Int, offset: Long): List<AuditEntry>

    /** Distinct (name, type) pairs of the actors seen. */
    fun listActors(): List<AuditActorRef>

    /** Entry counts per action code, narrowed by the filter's subject and target names. */
    fun listActionCounts(filter: AuditFilter): List<AuditActionRef>
}
