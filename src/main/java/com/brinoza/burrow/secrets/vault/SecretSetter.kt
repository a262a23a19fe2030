/*
 * Creates a secret by name when needed and appends the next numbered encrypted value for one
 * project environment, then records an audit event. set resolves the project and environment
 * slugs, validates the name and value, refuses structured secrets and picks the format. It then
 * writes under the current key inside one transaction. writeInTransaction inserts the secret when
 * missing, numbers the version from the latest existing one, seals the value with the id-based AAD
 * at aadVersion 2 and records the event. Outcomes come back as SetResult variants rather than
 * exceptions.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.burrow.secrets.model.Environment
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.Project
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.Secret
import com.brinoza.burrow.secrets.model.SecretRepository
import com.brinoza.burrow.secrets.model.SecretValue
import com.brinoza.burrow.secrets.model.ValueFormat
import com.brinoza.challenge.KeyWrapper
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

/**
 * Stores (or rotates) a secret value: validates the name and value,
 * resolves its format, then writes a new version under the current key.
 */
class SecretSetter(
    private val projects: ProjectRepository,
    private val environments: EnvironmentRepository,
    private val secrets: SecretRepository,
    private val vault: MasterKeyRing,
    private val auditLog: AuditLog,
    private val clock: () -> Long,
) {
    /**
     * Set carries the name, the new version number and the format's lowercase name. Invalid
     * carries the message from a validator or from the structured-secret refusal.
     */
    sealed interface SetResult {
        data class Set(
            val name: String,
            val version: Int,
            val type: String,
        ) : SetResult

        data object ProjectNotFound : SetResult

        data object EnvironmentNotFound : SetResult

        data object AlreadyExists : SetResult

        data class Invalid(
            val reason: String,
        ) : SetResult
    }

    fun set(
        projectSlug: String,
        envSlug: String,
        name: String,
        value: String,
        type: String,
        actor: AuditActor,
        details: String?,
        force: Boolean,
    ): SetResult {
        // Slugs are trimmed and lowercased before lookup, so " Web " finds "web". The secret name
        // below is trimmed but keeps its case.
        val project =
            projects.findBySlug(
                projectSlug.trim().lowercase(),
            ) ?: return SetResult.ProjectNotFound
        val environment =
            environments.findBySlug(project.id, envSlug.trim().lowercase())
                ?: return SetResult.EnvironmentNotFound

        val trimmedName = name.trim()
        // Each validator returns null when the input passes, or a message otherwise. The checks
        // run in order and the first failure is returned, so an unknown project wins over a bad
        // name.
        validateSecretName(trimmedName)?.let { return SetResult.Invalid(it) }

        validateSecretValue(value)?.let { return SetResult.Invalid(it) }

        // The clock is read once, so a new secret and its first value share the same timestamp.
        val now = clock()
        val existing = secrets.findByName(project.id, trimmedName)
        // With force, an existing name is refused instead of getting a new version. Without force,
        // an existing single secret is rotated.
        if (force && existing != null) return SetResult.AlreadyExists
        // A structured secret carries fields, not a single value.
        val single =
            when (existing) {
                null -> null
                is Secret.SingleSecret -> existing
                is Secret.StructuredSecret ->
                    return SetResult.Invalid(
                        "'$trimmedName' is a structured secret — set its fields, not a single value.",
                    )
            }

        // An existing secret keeps its stored format and the type argument is ignored. The
        // argument is parsed only for a new secret, and the value is validated against whichever
        // format wins.
        val format = single?.type ?: ValueFormat.parse(type)

        format.validate(value)?.let { return SetResult.Invalid(it) }

        // The current key stays held for the whole transaction, so the stored keyVersion matches
        // the key that sealed the value.
        return vault.withCurrentKey { key ->
            transaction {
                writeInTransaction(
                    existing = single,
                    environment = environment,
                    key = key,
                    value = value,
                    project = project,
                    actorName = actor.name,
                    actorId = actor.id,
                    now = now,
                    actor = actor,
                    name = trimmedName,
                    details = details,
                    format = format,
                    force = force,
                )
            }
        }
    }

    // Writes the secret (if new), the next value version and the audit record in the caller's transaction.
    private fun writeInTransaction(
        existing: Secret.SingleSecret?,
        environment: Environment,
        key: KeyWrapper,
        value: String,
        project: Project,
        actorName: String,
        actorId: String?,
        now: Long,
        actor: AuditActor,
        name: String,
        details: String?,
        format: ValueFormat,
        force: Boolean,
    ): SetResult {
        val target =
            existing ?: run {
                val newSecret =
                    Secret.SingleSecret(
                        id = UUID.randomUUID(),
                        projectId = project.id,
                        name = name,
                        type = format,
                        createdBy = actorName,
                        createdById = actorId,
                        createdAt = now,
                    )
                // insertOrGet can hand back a row inserted by someone else since findByName.
                // Without force, that row is used and simply gets the next version.
                val created = secrets.insertOrGet(newSecret)
                // With force, getting back a different secret means
                // the name was already taken.
                if (force && created.id != newSecret.id) return SetResult.AlreadyExists
                created
            }

        val current =
            secrets.findLatest(target.id, environment.id)
        // Versions count per secret and environment: a latest version of 3 gives 4, and no earlier
        // value in this environment gives 1.
        val nextVersion = (current?.version ?: 0) + 1

        // The AAD binds the project, environment and secret ids and the version.
        val wrapped =
            key.generateAndWrap(
                message = value.encodeToByteArray(),
                aad = buildAad(project.id, environment.id, target.id, nextVersion),
            )

        secrets.insertValue(
            SecretValue(
                id = UUID.randomUUID(),
                secretId = target.id,
                environmentId = environment.id,
                version = nextVersion,
                ciphertext = wrapped.ciphertext,
                wrappedDek = wrapped.wrappedKey,
                keyVersion = wrapped.keyVersion,
                aadVersion = 2,
                createdBy = actorName,
                createdById = actorId,
                createdAt = now,
            ),
        )

        // The details argument is stored in the audit record's ip field.
        auditLog.record(
            actor,
            AuditEvent.WriteSecret(
                projectSlug = project.slug,
                envSlug = environment.slug,
                name = name,
                version = nextVersion,
            ),
            ip = details,
        )

        // The returned type is the resolved format's name, not necessarily the type the caller
        // passed.
        return SetResult.Set(name, nextVersion, format.lowercaseName)
    }
}
