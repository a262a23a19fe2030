/*
 * Resolves a project and environment from raw slugs, turns the stored secret summaries for that
 * pair into flat listing entries, and records an audit event before returning them. A failed
 * lookup returns early with its own result, before any summaries are read or any audit record is
 * written. The audit write runs inside an Exposed transaction block.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.secrets.model.Environment
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.Project
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.Secret
import com.brinoza.burrow.secrets.model.SecretRepository
import org.jetbrains.exposed.sql.transactions.transaction

class SecretLister(
    private val projectStore: ProjectRepository,
    private val environmentStore: EnvironmentRepository,
    private val versionStore: SecretRepository,
    private val auditLog: AuditLog
) {
    fun listSecrets(
        slugRaw: String,
        environmentRaw: String,
        actor: AuditActor,
        remoteAddress: String?
    ): ListResult {
        // Slugs are trimmed and lowercased before lookup, so " Api " and "api" resolve to the same
        // project.
        val slug = slugRaw.trim().lowercase()
        val project = projectStore.findBySlug(slug) ?: return ListResult.ProjectNotFound

        val environmentSlug = environmentRaw.trim().lowercase()
        // The environment lookup is scoped by the project's id, so an environment with the same
        // slug under another project is not matched.
        val environment =
            environmentStore.findBySlug(project.id, environmentSlug)
                ?: return ListResult.EnvironmentNotFound

        // The when has no else branch, so each Secret variant must map to an Entry; a single
        // secret leaves fieldCount null.
        val entries =
            versionStore
                .summaries(project.id, environment.id)
                .map { summary ->
                    when (val secret = summary.secret) {
                        is Secret.SingleSecret ->
                            Entry(
                                name = secret.name,
                                kind = secret.kind.lowerName,
                                type = secret.type.lowercaseName,
                                fieldCount = null,
                                version = summary.version,
                                updatedBy = summary.updatedBy,
                                updatedById = summary.updatedById,
                                updatedAt = summary.updatedAt
                            )
                        // Structured secrets report their field count but no version.
                        is Secret.StructuredSecret ->
                            Entry(
                                name = secret.name,
                                kind = secret.kind.lowerName,
                                type = null,
                                fieldCount = secret.fields.size,
                                version = null,
                                updatedBy = summary.updatedBy,
                                updatedById = summary.updatedById,
                                updatedAt = summary.updatedAt
                            )
                    }
                }

        // Logging happens only after both lookups succeed and the entries are built; if recording
        // throws, the caller never receives the list.
        transaction {
            logListing(
                actor = actor,
                project = project,
                environment = environment,
                remoteAddress = remoteAddress
            )
        }

        return ListResult.Listed(entries)
    }

    private fun logListing(
        actor: AuditActor,
        project: Project,
        environment: Environment,
        remoteAddress: String?
    ) {
        // The event records the stored project and environment slugs, not the caller's raw input.
        auditLog.record(
            actor = actor,
            event =
                AuditEvent.ListSecrets(
                    projectSlug = project.slug,
                    envSlug = environment.slug
                ),
            ip = remoteAddress
        )
    }

    /**
     * Callers tell a missing project from a missing environment by result type rather than by
     * catching exceptions.
     */
    sealed interface ListResult {
        data class Listed(val secrets: List<Entry>) : ListResult

        data object ProjectNotFound : ListResult

        data object EnvironmentNotFound : ListResult
    }

    /**
     * Which of type, fieldCount and version are null depends on the secret variant the entry was
     * built from.
     */
    data class Entry(
        val name: String,
        val kind: String,
        val type: String?,
        val fieldCount: Int?,
        val version: Int?,
        val updatedBy: String,
        val updatedById: String?,
        val updatedAt: Long
    )
}
