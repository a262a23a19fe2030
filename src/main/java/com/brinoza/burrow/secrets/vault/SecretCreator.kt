/*
 * Turns a create request into one structured secret with one encrypted value per field. Every
 * check runs before any encryption or write, so a rejected request leaves nothing stored. Each
 * validated field becomes a (name, format, value) triple that feeds both the secret's field list
 * and its encrypted value rows. The name is checked for existence twice: once before the costly
 * encryption, and again inside the transaction through insertIfAbsent. The secret and all its
 * values share one timestamp, one creator and version 1.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.Secret
import com.brinoza.burrow.secrets.model.SecretRepository
import com.brinoza.burrow.secrets.model.SecretValue
import com.brinoza.burrow.secrets.model.StructuredField
import com.brinoza.burrow.secrets.model.ValueFormat
import java.util.UUID
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Secret creation and write orchestration.
 *
 * Resolves the project and environment, validates the secret name and its fields,
 * checks for an existing secret, encrypts each field value with the current key
 * and persists the secret, its values and an audit event in one transaction.
 */
class SecretCreator(
    private val projectStore: ProjectRepository,
    private val environmentStore: EnvironmentRepository,
    private val secretStore: SecretRepository,
    private val envelopeKeyStore: MasterKeyRing,
    private val auditLog: AuditLog,
    private val clock: () -> Long,
) {
    /**
     * Structured field input for creating a structured secret.
     */
    data class FieldInput(
        val name: String,
        val type: String,
        val value: String,
    )

    /**
     * Result of creating a secret.
     */
    sealed interface CreateResult {
        /**
         * Carries the trimmed secret name and the field names in the order the request gave them.
         */
        data class Created(
            val name: String,
            val fields: List<String>,
        ) : CreateResult

        data object AlreadyExists : CreateResult

        /**
         * The reason is a readable message, and it names the failing field where one applies, for
         * example "Duplicate field 'user'.".
         */
        data class Invalid(
            val reason: String,
        ) : CreateResult

        data object ProjectNotFound : CreateResult

        data object EnvironmentNotFound : CreateResult
    }

    /**
     * Creates a structured secret with typed fields.
     *
     * Each field value is encrypted separately; the associated data binds each
     * ciphertext to its project, environment, secret, field and version.
     */
    fun create(
        projectSlug: String,
        environmentSlug: String,
        secretName: String,
        fields: List<FieldInput>,
        actor: AuditActor,
        ip: String?,
    ): CreateResult {
        // Slugs are trimmed and lowercased before lookup, so " Web " finds the project "web".
        val slug = projectSlug.trim().lowercase()
        val project =
            projectStore.findBySlug(slug)
                ?: return CreateResult.ProjectNotFound
        val envSlug = environmentSlug.trim().lowercase()
        // The lookup is scoped to the resolved project id, so an environment slug from a different
        // project returns EnvironmentNotFound.
        val environment =
            environmentStore.findBySlug(project.id, envSlug)
                ?: return CreateResult.EnvironmentNotFound
        // Only whitespace is removed from the secret name; unlike the slugs, its case is kept.
        val name = secretName.trim()
        validateSecretName(name)?.let { return CreateResult.Invalid(it) }

        if (fields.isEmpty()) {
            return CreateResult.Invalid("A structured secret needs at least one field.")
        }

        // Duplicates are detected after trimming, so "key" and " key " collide, while "Key" and
        // "key" are both accepted.
        val seen = mutableSetOf<String>()
        val validated = mutableListOf<Triple<String, ValueFormat, String>>()
        for (field in fields) {
            val fieldName = field.name.trim()
            if (!identifierPattern.matches(fieldName)) return CreateResult.Invalid("Invalid field name '$fieldName'.")
            // The pattern is tested before the length, so a name that breaks both rules reports
            // the pattern error.
            if (fieldName.length > 64) return CreateResult.Invalid("Field name '$fieldName' is longer than 64 characters.")
            if (!seen.add(fieldName)) return CreateResult.Invalid("Duplicate field '$fieldName'.")

            val format = ValueFormat.parse(field.type)
            // The general value check runs before the format-specific one, and the first failing
            // field ends the loop.
            validateSecretValue(field.value)?.let { return CreateResult.Invalid("Field '$fieldName': $it") }
            format.validate(field.value)?.let { return CreateResult.Invalid("Field '$fieldName': $it") }

            validated += Triple(fieldName, format, field.value)
        }

        // The lookup uses the project id, so a name taken in any environment of the project
        // returns AlreadyExists.
        if (secretStore.findByName(project.id, name) != null) {
            return CreateResult.AlreadyExists
        }
        // One clock reading is shared by the secret row and every value row.
        val now = clock()

        val createdBy = actor.name
        val createdById = actor.id
        // The id is generated up front because each field's associated data needs it before
        // anything is stored.
        val secretId = UUID.randomUUID()
        val structuredSecret =
            Secret.StructuredSecret(
                id = secretId,
                projectId = project.id,
                name = name,
                fields = validated.map { (fieldName, format, _) -> StructuredField(fieldName, format) },
                createdBy = createdBy,
                createdById = createdById,
                createdAt = now,
            )
        // The encryption and the transaction both run inside withCurrentKey, and the lambda's
        // result becomes the method's return value.
        return envelopeKeyStore.withCurrentKey { km ->
            val values =
                validated.map { (fieldName, _, value) ->
                    val plaintext = value.encodeToByteArray()
                    val aad =
                        buildAad(
                            projectId = project.id,
                            environmentId = environment.id,
                            secretId = secretId,
                            fieldName = fieldName,
                            version = 1,
                        )
                    // The wrapped key, ciphertext and key version returned here are copied
                    // unchanged into the value row.
                    val wrapped = km.generateAndWrap(plaintext, aad)
                    SecretValue(
                        id = UUID.randomUUID(),
                        secretId = secretId,
                        environmentId = environment.id,
                        fieldName = fieldName,
                        version = 1,
                        wrappedDek = wrapped.wrappedKey,
                        ciphertext = wrapped.ciphertext,
                        keyVersion = wrapped.keyVersion,
                        aadVersion = 3,
                        createdBy = createdBy,
                        createdById = createdById,
                        createdAt = now,
                    )
                }
            transaction {
                // A false result returns AlreadyExists from the transaction block, which skips the
                // value inserts and the audit record.
                if (!secretStore.insertIfAbsent(structuredSecret)) {
                    return@transaction CreateResult.AlreadyExists
                }
                for (sv in values) {
                    // Values are inserted only after the secret row succeeds, within the same
                    // transaction.
                    secretStore.insertValue(sv)
                }
                // The audit event names the environment and version 1, even though the secret row
                // itself belongs to the whole project.
                auditLog.record(actor, AuditEvent.WriteSecret(project.slug, environment.slug, name, 1), ip = ip)
                CreateResult.Created(name, validated.map { (fieldName, _, _) -> fieldName })
            }
        }
    }
}
