/*
 * Resolves one secret for a machine caller and returns a sealed LookupResult instead of throwing
 * for expected misses. The slugs and name are normalized, then the project and environment are
 * found, the machine's allowed categories are checked against the environment's category, and the
 * secret and its latest stored values are fetched and decrypted through the master key ring.
 * Structured secrets yield either one named field or every field that has a stored value.
 * Whichever result the block produces, one audit record is written in its own transaction before
 * it is returned.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.audit.events.AuditOutcome
import com.brinoza.burrow.machines.access.AccessPolicy
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.access.MachineAudits
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.burrow.secrets.model.Environment
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.Project
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.Secret
import com.brinoza.burrow.secrets.model.SecretRepository
import com.brinoza.burrow.secrets.model.SecretValue
import org.jetbrains.exposed.sql.transactions.transaction

class MachineSecretLookup(
    private val projectRepository: ProjectRepository,
    private val environmentRepository: EnvironmentRepository,
    private val secretRepository: SecretRepository,
    private val accessPolicy: AccessPolicy,
    private val cipherRegistry: MasterKeyRing,
    private val auditLog: AuditLog,
) {
    /**
     * One decrypted entry of a structured secret's expanded output; type holds the field type's
     * lowercase name.
     */
    data class Field(val name: String, val value: String, val type: String)

    /**
     * Only Found and FoundFields are successes. Forbidden is audited as DENIED and each other
     * variant as FAILURE.
     */
    sealed interface LookupResult {
        data class Found(val name: String, val value: String, val type: String, val version: Int) : LookupResult
        data class FoundFields(val name: String, val fields: List<Field>) : LookupResult

        data object ProjectNotFound : LookupResult
        data object EnvironmentNotFound : LookupResult
        data object Forbidden : LookupResult
        data object NotFound : LookupResult
        data object FieldNotFound : LookupResult
        data object DecryptFailed : LookupResult
    }

    fun lookup(
        machine: Machine,
        projectSlug: String,
        envSlug: String,
        secretName: String,
        ip: String?,
        channel: String,
        field: String? = null,
    ): LookupResult {
        // Slugs are trimmed and lowercased, so " Prod " matches "prod". The secret name is only
        // trimmed, so name lookups keep their case.
        val normalizedProjectSlug = projectSlug.trim().lowercase()
        val normalizedEnvSlug = envSlug.trim().lowercase()
        val normalizedName = secretName.trim()
        // The audit entry uses the stored names once resolved, otherwise the normalized input.
        var projectSlugForAudit = normalizedProjectSlug
        var envSlugForAudit = normalizedEnvSlug
        var nameForAudit = normalizedName

        // Each early exit uses return@run, which yields a result from this block and still reaches
        // the audit below; a plain return would skip the audit.
        val outcome = run {
            val project = projectRepository.findBySlug(normalizedProjectSlug)
                ?: return@run LookupResult.ProjectNotFound
            val environment = environmentRepository.findBySlug(project.id, normalizedEnvSlug)
                ?: return@run LookupResult.EnvironmentNotFound
            // These are set only once both lookups succeed, so a missing environment is audited
            // with the normalized input slugs.
            projectSlugForAudit = project.slug
            envSlugForAudit = environment.slug

            // The category check runs before the secret lookup, so a denied machine gets Forbidden
            // whether or not the name exists.
            val allowedCategories = accessPolicy.getCategories(machine.id, project.id)
            if (!allowedCategories.contains(environment.category)) {
                return@run LookupResult.Forbidden
            }

            val secret = secretRepository.findByName(project.id, normalizedName)
                ?: return@run LookupResult.NotFound
            nameForAudit = secret.name

            when (secret) {
                is Secret.SingleSecret -> {
                    // Single secrets have no fields, so any field argument, even an empty one,
                    // gives FieldNotFound.
                    if (field != null) {
                        return@run LookupResult.FieldNotFound
                    }
                    val value = secretRepository.findLatest(secret.id, environment.id)
                        ?: return@run LookupResult.NotFound
                    val plaintext = decryptValue(
                        project = project,
                        environment = environment,
                        secret = secret,
                        value = value,
                    )
                        ?: return@run LookupResult.DecryptFailed
                    LookupResult.Found(
                        name = secret.name,
                        value = plaintext,
                        type = secret.type.lowercaseName,
                        version = value.version,
                    )
                }

                is Secret.StructuredSecret -> {
                    if (field != null) {
                        // The field must match a defined field name exactly, with case. A defined
                        // field with no stored value in this environment gives NotFound instead.
                        val fieldDef = secret.fields.firstOrNull { it.name == field }
                            ?: return@run LookupResult.FieldNotFound
                        val value = secretRepository.findLatest(secret.id, environment.id, field)
                            ?: return@run LookupResult.NotFound
                        val plaintext = decryptValue(
                            project = project,
                            environment = environment,
                            secret = secret,
                            value = value,
                        )
                            ?: return@run LookupResult.DecryptFailed
                        LookupResult.Found(
                            name = fieldDef.name,
                            value = plaintext,
                            type = fieldDef.type.lowercaseName,
                            version = value.version,
                        )
                    } else {
                        // Values are keyed by field name and looked up per definition below.
                        val values = secretRepository.findValues(secret.id, environment.id)
                        // Only a wholly empty map is NotFound. Defined fields with no stored value
                        // are dropped by mapNotNull, so the result can hold fewer fields than
                        // defined, in definition order.
                        if (values.isEmpty()) {
                            return@run LookupResult.NotFound
                        }
                        val fields = secret.fields.mapNotNull { fieldDef ->
                            val value = values[fieldDef.name] ?: return@mapNotNull null
                            // mapNotNull is inline, so return@run here ends the whole lookup: one
                            // field that fails to decrypt makes the result DecryptFailed instead
                            // of skipping that field.
                            val plaintext = decryptValue(
                                project = project,
                                environment = environment,
                                secret = secret,
                                value = value,
                            )
                                ?: return@run LookupResult.DecryptFailed
                            Field(
                                name = fieldDef.name,
                                value = plaintext,
                                type = fieldDef.type.lowercaseName,
                            )
                        }
                        LookupResult.FoundFields(
                            name = secret.name,
                            fields = fields,
                        )
                    }
                }
            }
        }

        // The outcome is fixed before auditing, so the audit record never changes what the caller
        // receives.
        val auditOutcome = when (outcome) {
            is LookupResult.Found, is LookupResult.FoundFields -> AuditOutcome.SUCCESS
            is LookupResult.Forbidden -> AuditOutcome.DENIED
            else -> AuditOutcome.FAILURE
        }
        // The recorded field is the raw argument, untrimmed, while the other names follow the
        // resolved-or-normalized values above.
        transaction {
            auditLog.record(
                actor = MachineAudits.toAuditActor(machine),
                event = AuditEvent.ReadSecret(
                    projectSlug = projectSlugForAudit,
                    envSlug = envSlugForAudit,
                    name = nameForAudit,
                    field = field,
                ),
                outcome = auditOutcome,
                ip = ip,
                channel = channel,
            )
        }
        return outcome
    }

    /**
     * Returns null when the key version is unknown or when building the AAD, decrypting or
     * decoding throws. Callers turn null into DecryptFailed.
     */
    private fun decryptValue(
        project: Project,
        environment: Environment,
        secret: Secret,
        value: SecretValue,
    ): String? {
        // The stored keyVersion selects which master key unwraps this value's data key.
        val cipher = cipherRegistry.findKey(value.keyVersion) ?: return null
        return runCatching {
            // The AAD is built from the same project, environment, secret and value objects that
            // were just resolved, so decryption is tied to those records.
            val aad = buildVersionAad(project, environment, secret, value)
            val plaintextBytes =
                cipher.decryptWithWrappedKey(value.ciphertext, value.wrappedDek, aad)

            // decodeToString replaces malformed UTF-8 with replacement characters rather than
            // throwing, so bad bytes still yield a string.
            plaintextBytes.decodeToString()
        }.getOrNull()
    }
}
