/*
 * Normalises a requested project name into a slug and rejects it if it is malformed, too long or
 * already used. Otherwise it writes the project, its three default environments and an audit
 * record inside one database transaction. Expected failures come back as a sealed result rather
 * than exceptions. The injected clock supplies a single timestamp that the project and all its
 * environments share.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.secrets.model.Environment
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.Project
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.Stage
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

/**
 * Creates a new project. Slugs are lowercase letters, digits, and `-`, capped at 64 characters.
 * A fresh project always gets three environments: dev, staging, prod.
 */
class ProjectCreator(
  private val repository: ProjectRepository,
  private val environmentStore: EnvironmentRepository,
  private val auditLogger: AuditLog,
  private val clock: () -> Long,
) {
  sealed interface CreateResult {
    data class Created(val project: Project) : CreateResult

    data object SlugTaken : CreateResult

    data class Invalid(val reason: String) : CreateResult
  }

  fun createProject(
    name: String,
    actor: AuditActor,
    ip: String?,
  ): CreateResult {
    // Input like "  My-App " becomes "my-app" before validation, so uppercase input is accepted
    // rather than rejected.
    val slug = name.trim().lowercase()
    if (!slugPattern.matches(slug)) {
      return CreateResult.Invalid(
        "Project name must be lowercase letters, digits, and hyphens, " +
          "starting with a letter.",
      )
    }
    // Length is checked after the pattern, so a well-formed but long slug gets the length message:
    // 64 characters pass, 65 fail.
    if (slug.length > maxSlugLength) {
      return CreateResult.Invalid("A project name can't be longer than $maxSlugLength characters.")
    }
    if (repository.existsBySlug(slug)) {
      return CreateResult.SlugTaken
    }

    val now = clock()
    val project =
      Project(
        id = UUID.randomUUID(),
        slug = slug,
        createdBy = actor.name,
        createdById = actor.id,
        createdAt = now,
      )
    transaction {
      repository.insert(project)
      // Each pair's string serves as both name and slug, and every environment created here is
      // flagged as default.
      environments.forEach { (envSlug, envStage) ->
        environmentStore.insert(
          Environment(
            id = UUID.randomUUID(),
            projectId = project.id,
            null,
            name = envSlug,
            slug = envSlug,
            isDefault = true,
            category = envStage,
            createdBy = actor.name,
            createdById = actor.id,
            createdAt = now,
          ),
        )
      }
      auditLogger.record(actor, AuditEvent.CreateProject(slug), ip = ip)
    }
    // Reached only after the transaction block returns.
    return CreateResult.Created(project)
  }

  companion object {
    /**
     * The slug must start with a letter, so "1app", "-app" and an empty name fail while "a-"
     * passes.
     */
    val slugPattern = Regex("^[a-z][a-z0-9-]*$")
    const val maxSlugLength: Int = 64

    val environments: List<Pair<String, Stage>> =
      listOf(
        "dev" to Stage.DEVELOPMENT,
        "staging" to Stage.STAGING,
        "prod" to Stage.PRODUCTION,
      )
  }
}
