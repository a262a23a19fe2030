package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.ProjectRepository
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Renames an environment within one project. The new slug always carries the
 * environment's category prefix, and the category itself is never changed.
 *
 * The default environment can't be renamed.
 */
class EnvironmentRenamer(
    private val projects: ProjectRepository,
    private val environments: EnvironmentRepository,
    private val auditLog: AuditLog
) {
    /**
     * Renames the environment [environmentSlug] in project [projectSlug] to [newName].
     * [newName] is prefixed with the environment's category unless it already carries
     * that prefix.
     */
    fun rename(
        projectSlug: String,
        environmentSlug: String,
        newName: String,
        actor: AuditActor,
        details: String?
    ): EnvironmentRenameResult {
        // Project slugs are matched trimmed and lowercased, so " Api " finds the project "api".
        val slug = projectSlug.trim().lowercase()
        val project = projects.findBySlug(slug) ?: return EnvironmentRenameResult.ProjectNotFound

        val currentSlug = environmentSlug.trim().lowercase()
        val environment = environments.findBySlug(project.id, currentSlug)
            ?: return EnvironmentRenameResult.EnvironmentNotFound
        // Checked before the new name is validated, so the default environment reports Protected
        // even when the requested name is malformed.
        if (environment.isDefault) return EnvironmentRenameResult.Protected

        val candidate = newName.trim().lowercase()
        if (!EnvironmentCreator.ENVIRONMENT_NAME_PATTERN.matches(candidate)) {
            return EnvironmentRenameResult.Invalid(
                "Environment name must be lowercase letters, digits, and hyphens, starting with a letter."
            )
        }
        // The limit applies to the name before the category prefix is added. A 56-character name
        // with a 3-character prefix gives a 60-character slug.
        if (candidate.length > EnvironmentCreator.MAX_NAME_LENGTH) {
            return EnvironmentRenameResult.Invalid(
                "An environment name can't be longer than 56 characters."
            )
        }
        // Add the category prefix unless the name already starts with it.
        val newSlug = if (candidate.startsWith("${environment.category.label}-")) candidate else "${environment.category.label}-$candidate"

        // Asking for the current slug succeeds without a write or an audit entry.
        if (newSlug == environment.slug) return EnvironmentRenameResult.Renamed(newSlug)

        // Compares against every environment in the project, so a slug used in another project
        // doesn't block.
        if (environments.findByProject(project.id).any { it.slug == newSlug }) {
            return EnvironmentRenameResult.SlugTaken
        }

        // The rename and its audit record run in one transaction block. environment.slug still
        // holds the old slug here, because the entity was read before the rename.
        transaction {
            environments.rename(environment.id, newSlug, newSlug)
            auditLog.record(
                actor,
                AuditEvent.RenameEnvironment(project.slug, environment.slug, newSlug),
                ip = details
            )
        }
        return EnvironmentRenameResult.Renamed(newSlug)
    }

    /**
     * Outcomes are returned rather than thrown. Renamed is also returned when nothing changed.
     */
    sealed interface EnvironmentRenameResult {
        /** Renamed (or already named [slug]) — the environment's new full slug. */
        data class Renamed(val slug: String) : EnvironmentRenameResult

        /** No project under that slug. */
        data object ProjectNotFound : EnvironmentRenameResult

        /** No such environment in that project. */
        data object EnvironmentNotFound : EnvironmentRenameResult

        /** The default environment can't be renamed. */
        data object Protected : EnvironmentRenameResult

        /** That slug is already taken in the project. */
        data object SlugTaken : EnvironmentRenameResult

        /** The new name is malformed; [reason] explains why. */
        data class Invalid(val reason: String) : EnvironmentRenameResult
    }
}
