/*
 * Stores a new encrypted revision of one field of a structured secret. setSecret resolves the
 * project, environment, secret and field, and stops with a specific SetResult at the first lookup
 * or validation that fails. It then reads the clock once and asks the key ring for its current key
 * wrapper. writeVersionInTransaction runs the version lookup, encryption, row insert and audit
 * call inside one Exposed transaction block and returns SetResult.Set with the assigned version.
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
import com.brinoza.burrow.secrets.model.Secret.StructuredSecret
import com.brinoza.burrow.secrets.model.SecretRepository
import com.brinoza.burrow.secrets.model.SecretValue
import com.brinoza.challenge.KeyWrapper
import java.util.UUID
import org.jetbrains.exposed.sql.transactions.transaction

/** Writes new encrypted secret revisions. */
class SecretWriter(
    private val projectStore: ProjectRepository,
    private val environmentStore: EnvironmentRepository,
    private val versionStore: SecretRepository,
    private val keyRing: MasterKeyRing,
    private val auditService: AuditLog,
    private val clock: () -> Long
) {
    /** Validates and encrypts one structured-field value as the next revision for its environment and field. */
    fun setSecret(
        projectSlug: String,
        envSlug: String,
        name: String,
        field: String,
        value: String,
        actor: AuditActor,
        source: String?
    ): SetResult {
        // Project and environment slugs are trimmed and lowercased, so " Prod " matches "prod".
        val project = projectStore.findBySlug(projectSlug.trim().lowercase())
            ?: return SetResult.ProjectNotFound
        val environment = environmentStore.findBySlug(project.id, envSlug.trim().lowercase())
            ?: return SetResult.EnvironmentNotFound
        // Secret names are only trimmed, so the lookup stays case-sensitive, unlike the slugs
        // above.
        val secret = versionStore.findByName(project.id, name.trim())
            ?: return SetResult.NotFound

        // A secret that exists but is not a StructuredSecret yields NotStructured rather than
        // NotFound.
        val structured = secret as? StructuredSecret
            ?: return SetResult.NotStructured
        // Field names are compared exactly, with no trimming or case folding.
        val structuredField = structured.fields.find { it.name == field }
            ?: return SetResult.FieldNotFound

        // The general value check runs before the field type's check, so a value failing both
        // reports the general reason.
        val valueError = validateSecretValue(value)
        if (valueError != null) {
            return SetResult.Invalid(valueError)
        }

        val fieldError = structuredField.type.validate(value)
        if (fieldError != null) {
            return SetResult.Invalid(fieldError)
        }

        // The timestamp is taken once, before any encryption or transaction work, and becomes the
        // row's createdAt.
        val createdAt = clock()
        // Encryption and storage run inside withCurrentKey's lambda, so the wrapper is only used
        // within that scope.
        return keyRing.withCurrentKey { keyWrapper ->
            writeVersionInTransaction(
                secret,
                environment,
                field,
                value,
                project,
                actor.name,
                actor.id,
                createdAt,
                actor,
                name,
                source,
                keyWrapper
            )
        }
    }

    /**
     * actorName and actorId are passed separately from actor; the row stores the former, while the
     * audit call receives the whole actor.
     */
    private fun writeVersionInTransaction(
        secret: Secret,
        environment: Environment,
        field: String,
        value: String,
        project: Project,
        actorName: String,
        actorId: String?,
        createdAt: Long,
        actor: AuditActor,
        name: String,
        source: String?,
        keyWrapper: KeyWrapper
    ): SetResult.Set = transaction {
        val currentLatest = versionStore.findLatest(secret.id, environment.id, field)
        // Versions count per secret, environment and field. With no earlier row the first revision
        // is 1; after version 4 the next is 5.
        val nextVersion = (currentLatest?.version ?: 0) + 1
        // The AAD binds the ciphertext to these ids and this version, so decryption must rebuild
        // it from the same values.
        val aad = buildAad(
            projectId = project.id,
            environmentId = environment.id,
            secretId = secret.id,
            fieldName = field,
            version = nextVersion
        )
        // The value is encoded as UTF-8 bytes before encryption. The result carries the wrapped
        // key, the ciphertext and the key version.
        val wrappedDek = keyWrapper.generateAndWrap(value.encodeToByteArray(), aad)
        // keyVersion comes from the wrapper result and ties the row to the master key that wrapped
        // its data key.
        versionStore.insertValue(
            SecretValue(
                id = UUID.randomUUID(),
                secretId = secret.id,
                environmentId = environment.id,
                fieldName = field,
                version = nextVersion,
                wrappedDek = wrappedDek.wrappedKey,
                ciphertext = wrappedDek.ciphertext,
                keyVersion = wrappedDek.keyVersion,
                aadVersion = 3,
                createdBy = actorName,
                createdById = actorId,
                createdAt = createdAt
            )
        )
        // The audit event uses the project and environment slugs and the caller's untrimmed name,
        // and passes source as the ip.
        auditService.record(actor, AuditEvent.WriteSecret(project.slug, environment.slug, name, nextVersion), ip = source)
        // The returned name is also the caller's untrimmed name, not the stored secret's name.
        SetResult.Set(name = name, field = field, version = nextVersion)
    }

    /** Outcome of [setSecret]. */
    sealed interface SetResult {
        /** No project matches the given slug. */
        data object ProjectNotFound : SetResult
        /** Requested environment is absent from the resolved project. */
        data object EnvironmentNotFound : SetResult
        /** No secret with that name exists in the project. */
        data object NotFound : SetResult
        /** The secret is not a structured secret. */
        data object NotStructured : SetResult
        /** The structured secret has no such field. */
        data object FieldNotFound : SetResult
        /** The value failed validation. */
        data class Invalid(val reason: String) : SetResult
        /** The new version was stored. */
        data class Set(val name: String, val field: String, val version: Int) : SetResult
    }
}
