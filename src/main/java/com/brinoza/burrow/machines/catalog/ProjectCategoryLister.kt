package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.AccessPolicy
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.access.MachineAudits
import com.brinoza.burrow.secrets.model.ProjectRepository
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Lists which projects a machine can see, with the categories it is granted in each.
 *
 * It reads the machine's grants through [AccessPolicy], mapping each project id to its
 * slug through [ProjectRepository].
 *
 * Each entry is returned with its categories in enum order; entries are returned sorted
 * by project slug. It writes one [AuditEvent.ListProjectAccess] event.
 */
class ProjectCategoryLister(
    private val projects: ProjectRepository,
    private val grants: AccessPolicy,
    private val audit: AuditLog,
) {

    /**
     * One project from [listEntries]: the project's slug and the categories the machine is
     * granted in it, in enum order.
     */
    data class Entry(
        val project: String,
        val categories: List<String>,
    )

    /**
     * The projects [machine] has any grant to, with the categories it gets in each, sorted
     * by project slug.
     */
    fun listEntries(machine: Machine, clientIp: String?, channel: String): List<Entry> {
        // Loaded once as a map; a grant naming a project that is no longer there is skipped.
        val slugById = projects.findAll().associate { it.id to it.slug }

        /**
         * Sorting happens after unknown projects are dropped, and slugs compare as plain
         * case-sensitive strings.
         */
        val entries =
            grants
                .getCategoriesByProject(machine.id)
                .mapNotNull { (projectId, categories) ->
                    val slug = slugById[projectId] ?: return@mapNotNull null
                    // Ordinal order is the enum's declaration order, not alphabetical, so the
                    // output doesn't depend on the order the policy returns categories in.
                    Entry(slug, categories.sortedBy { it.ordinal }.map { env -> env.lowerName })
                }
                .sortedBy { it.project }

        /**
         * The event is written even when no entries are found, and only after the list is built.
         * If recording throws, nothing is returned.
         */
        transaction {
            audit.record(
                MachineAudits.toAuditActor(machine),
                AuditEvent.ListProjectAccess,
                ip = clientIp,
                channel = channel,
            )
        }
        return entries
    }
}
