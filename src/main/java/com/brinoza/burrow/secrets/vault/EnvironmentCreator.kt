/*
 * Validates a request to create an environment in a project and stores it with an audit entry. The
 * project slug and the name are trimmed and lowercased, and the category is parsed into a Stage.
 * The name is then checked against a pattern and a length limit, and the stage label is prefixed
 * to form the slug. Each rejection returns a CreateResult variant instead of throwing. The insert
 * and the audit record share one transaction.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.secrets.model.Environment
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.Stage
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

class EnvironmentCreator(
    private val projectRepository: ProjectRepository,
    private val environmentRepository: EnvironmentRepository,
    private val auditLog: AuditLog,
    private val clock: () -> Long,
) {
    /**
     * Creates a new environment under [projectSlug].
     * The slug is prefixed with the stage label and must be unique within the project.
     */
    fun createEnvironment(
        projectSlug: String,
        environmentName: String,
        category: String,
        actor: AuditActor,
        ip: String?,
    ): CreateResult {
        val trimmedSlug = projectSlug.trim().lowercase()
        val project = projectRepository.findBySlug(trimmedSlug) ?: return CreateResult.ProjectNotFound

        val stage = Stage.parse(category) ?: return CreateResult.Invalid("Unknown category.")

        // Normalizing before the regex check means input like " Api " is accepted as "api".
        val trimmed = environmentName.trim().lowercase()
        if (!ENVIRONMENT_NAME_PATTERN.matches(trimmed)) {
            return CreateResult.Invalid(
                "Environment name must be lowercase letters, digits, and hyphens, starting with a letter.",
            )
        }
        // The limit applies to the name before the stage prefix is added, so the stored slug can
        // be longer than 56 characters.
        if (trimmed.length > MAX_NAME_LENGTH) {
            return CreateResult.Invalid(
                "An environment name can't be longer than $MAX_NAME_LENGTH characters.",
            )
        }

        // For a stage whose label is dev, the name api becomes dev-api, while dev-api is kept as
        // it is so the prefix is not doubled.
        val slug = if (trimmed.startsWith(stage.label + "-")) trimmed else "${stage.label}-$trimmed"
        val existing = environmentRepository.findByProject(project.id)
        // Uniqueness is checked by comparing the new slug against every environment already loaded
        // for the project.
        if (existing.any { it.slug == slug }) return CreateResult.SlugTaken

        val now = clock()
        val environment =
            Environment(
                id = UUID.randomUUID(),
                projectId = project.id,
                parentId = null,
                slug = slug,
                name = slug,
                isDefault = false,
                category = stage,
                createdBy = actor.name,
                createdById = actor.id,
                createdAt = now,
            )
        // The insert and the audit record run in one transaction, so a failure in either leaves
        // neither committed.
        transaction {
            environmentRepository.insert(environment)
            auditLog.record(
                actor = actor,
                event = AuditEvent.CreateEnvironment(
                    projectSlug = project.slug,
                    envSlug = slug,
                    category = stage.lowerName
                ),
                ip = ip,
            )
        }
        return CreateResult.Created(environment)
    }

    sealed interface CreateResult {
        data class Created(val environment: Environment) : CreateResult

        data class Invalid(val reason: String) : CreateResult

        data object ProjectNotFound : CreateResult

        data object SlugTaken : CreateResult
    }

    companion object {
        val ENVIRONMENT_NAME_PATTERN = Regex("^[a-z][a-z0-9-]*$")
        const val MAX_NAME_LENGTH = 56
    }
}
