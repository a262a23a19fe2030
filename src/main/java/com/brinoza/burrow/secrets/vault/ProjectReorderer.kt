/*
 * Checks a submitted ordering of project slugs against all stored projects and, when it matches,
 * saves the new order as project ids and records an audit event. Nothing is written until
 * validation passes, and the save and audit record run inside one transaction block.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.secrets.model.ProjectRepository
import org.jetbrains.exposed.sql.transactions.transaction

class ProjectReorderer(
    private val projectStore: ProjectRepository,
    private val auditLog: AuditLog,
) {
    sealed interface ProjectReorderResult {
        data object Reordered : ProjectReorderResult
        data class Invalid(val reason: String) : ProjectReorderResult
    }

    fun reorderProjects(order: List<String>, actor: AuditActor, source: String?): ProjectReorderResult {
        val projects = projectStore.findAll()
        val projectsBySlug = projects.associateBy { it.slug }
        // Slugs are trimmed and lowercased first: with projects a, b, c, ["B", " a ", "c"] passes,
        // while ["a", "a", "b"] has the right size but the set {a, b}, so it is rejected.
        val slugs = order.map { it.trim().lowercase() }
        // The submitted order must name every existing project exactly once.
        if (slugs.size != projects.size || slugs.toSet() != projectsBySlug.keys) {
            return ProjectReorderResult.Invalid("Project order is out of date — refresh and try again.")
        }

        // getValue cannot miss here, because the check above proved every slug is a key.
        val projectIds = slugs.map { projectsBySlug.getValue(it).id }
        transaction {
            projectStore.saveOrder(projectIds)
            auditLog.record(actor, AuditEvent.ReorderProjects(slugs), ip = source)
        }
        return ProjectReorderResult.Reordered
    }
}
