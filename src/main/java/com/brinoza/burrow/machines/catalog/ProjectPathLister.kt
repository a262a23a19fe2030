package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.AccessPolicy
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.access.MachineAudits
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.SecretRepository
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Lists every `project/environment/secret` path a machine can see, in one call — the
 * names only, never the secrets.
 *
 * It reads the machine's grants through [AccessPolicy]: a grant becomes one path row per
 * secret per environment in its categories. Paths are returned sorted; a project a grant
 * references but that no longer exists is skipped. It writes one
 * [AuditEvent.ListSecretAccess] event.
 */
class ProjectPathLister(
    private val projects: ProjectRepository,
    private val environments: EnvironmentRepository,
    private val secrets: SecretRepository,
    private val grants: AccessPolicy,
    private val audit: AuditLog,
) {

    /**
     * `project/environment/secret` paths for the secrets [machine]'s grants authorise, sorted.
     * A grant whose project has since been deleted contributes nothing.
     */
    fun listPaths(machine: Machine, clientIp: String?, channel: String): List<String> {
        // Loaded once: the project half of the path is the project's slug.
        val projectsById = projects.findAll().associateBy { it.id }

        // Paths are compared as whole strings, not field by field. Duplicates are kept.
        val paths = buildList {
            for ((projectId, categories) in grants.getCategoriesByProject(machine.id)) {
                val project = projectsById[projectId] ?: continue
                // Environments and secret summaries are looked up per granted project, so cost
                // grows with grants and environments.
                for (env in environments.findByProject(projectId)) {
                    // Only environments whose category is in this grant's set contribute, so a
                    // grant with an empty set yields no paths.
                    if (env.category !in categories) continue
                    for (record in secrets.summaries(projectId, env.id)) {
                        // For example, slug "api", environment "prod" and secret "DB_URL" give
                        // "api/prod/DB_URL".
                        add("${project.slug}/${env.slug}/${record.secret.name}")
                    }
                }
            }
        }.sorted()

        // One event is written per call, even when no path is found.
        transaction {
            audit.record(
                MachineAudits.toAuditActor(machine),
                AuditEvent.ListSecretAccess,
                ip = clientIp,
                channel = channel,
            )
        }
        return paths
    }
}
