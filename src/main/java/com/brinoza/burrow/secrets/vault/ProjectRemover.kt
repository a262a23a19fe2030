/*
 * Deletes a whole project by slug. After the lookup, one transaction deletes the project, its
 * machine access grants and the grants held by machine tokens, then records an audit event.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.AccessPolicy
import com.brinoza.burrow.machines.access.MachineTokenStore
import com.brinoza.burrow.secrets.model.ProjectRepository
import org.jetbrains.exposed.sql.transactions.transaction

class ProjectRemover(
    private val projectRepository: ProjectRepository,
    private val machineGrants: AccessPolicy,
    private val machineTokens: MachineTokenStore,
    private val auditLogger: AuditLog,
) {
    fun remove(slug: String, actor: AuditActor, ip: String?): RemoveResult {
        // The slug is trimmed and lowercased before lookup. No match returns NotFound before any
        // transaction starts.
        val project = projectRepository.findBySlug(slug.trim().lowercase())
            ?: return RemoveResult.NotFound
        // The block's value is ignored, and Deleted is returned once the block completes without
        // throwing.
        transaction {
            projectRepository.delete(project.id)
            machineGrants.deleteByProject(project.id)
            machineTokens.removeGrants(project.id)
            auditLogger.record(
                actor,
                AuditEvent.DeleteProject(project.slug),
                ip = ip,
            )
        }
        return RemoveResult.Deleted
    }

    sealed interface RemoveResult {
        data object Deleted : RemoveResult
        data object NotFound : RemoveResult
    }
}
