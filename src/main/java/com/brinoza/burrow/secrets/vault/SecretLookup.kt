/*
 * Resolves a secret read request to plaintext and records an audit entry for it. lookup normalizes
 * the project and environment slugs and walks project, environment and secret through their
 * repositories. It then fetches the latest or a requested version of the stored value and hands it
 * to decryptValue, which picks a key wrapper from the key ring by the value's key version. Each
 * failure along that path ends the run block early with its own LookupResult. The audit write
 * happens afterwards for whatever result the block produced, and only Found and FoundFields count
 * as success.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent.ReadSecret
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.audit.events.AuditOutcome
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.burrow.secrets.model.Environment
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.Project
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.Secret
import com.brinoza.burrow.secrets.model.SecretRepository
import com.brinoza.burrow.secrets.model.SecretValue
import org.jetbrains.exposed.sql.transactions.transaction

class SecretLookup(
    private val projects: ProjectRepository,
    private val environments: EnvironmentRepository,
    private val secrets: SecretRepository,
    private val keyRing: MasterKeyRing,
    private val auditLog: AuditLog,
) {
    /**
     * One decrypted entry of a structured secret; type holds the field type's lowercaseName.
     */
    data class Field(
        val name: String,
        val value: String,
        val type: String,
    )

    /**
     * The caller can tell a missing project, environment, secret or version, or field apart from a
     * decryption failure; NotFound covers both a missing secret and a missing stored value.
     */
    sealed interface LookupResult {
        data object NotFound : LookupResult

        data object FieldNotFound : LookupResult

        data class Found(
            val name: String,
            val value: String,
            val type: String,
        ) : LookupResult

        data class FoundFields(
            val name: String,
            val fields: List<Field>,
        ) : LookupResult

        data object ProjectNotFound : LookupResult

        data object EnvironmentNotFound : LookupResult

        data object DecryptFailed : LookupResult
    }

    fun lookup(
        projectSlug: String,
        envSlug: String,
        name: String,
        actor: AuditActor,
        origin: String?,
        version: Int? = null,
        field: String? = null,
    ): LookupResult {
        // Slugs are trimmed and lowercased, so " Prod " is looked up and audited as "prod"; the
        // secret name is only trimmed and keeps its case.
        val normalizedProjectSlug = projectSlug.trim().lowercase()
        val normalizedEnvSlug = envSlug.trim().lowercase()
        // Starts as the trimmed request, so failures before a secret is found are audited under
        // the name that was asked for.
        var resolvedName = name.trim()
        val result =
            run {
                // Each missing level returns from run rather than from lookup, so the audit write
                // below still happens.
                val project = projects.findBySlug(normalizedProjectSlug) ?: return@run LookupResult.ProjectNotFound
                val environment =
                    environments.findBySlug(project.id, normalizedEnvSlug)
                        ?: return@run LookupResult.EnvironmentNotFound
                // Secret names are resolved per project; the environment only scopes which stored
                // values are read below.
                val secret = secrets.findByName(project.id, resolvedName) ?: return@run LookupResult.NotFound
                // The audit entry records the stored secret name rather than the requested one
                resolvedName = secret.name

                when (secret) {
                    is Secret.SingleSecret -> {
                        // A single-value secret has no fields, so asking for any field is reported
                        // as FieldNotFound rather than ignored.
                        if (field != null) return@run LookupResult.FieldNotFound
                        // A missing latest value and a missing requested version both end as
                        // NotFound.
                        val latest =
                            if (version == null) {
                                secrets.findLatest(secret.id, environment.id)
                            } else {
                                secrets.findVersion(secret.id, environment.id, version)
                            } ?: return@run LookupResult.NotFound
                        val value =
                            decryptValue(
                                project = project,
                                environment = environment,
                                secret = secret,
                                value = latest,
                            ) ?: return@run LookupResult.DecryptFailed
                        LookupResult.Found(
                            name = secret.name,
                            value = value,
                            type = secret.type.lowercaseName,
                        )
                    }
                    is Secret.StructuredSecret -> {
                        if (field != null) {
                            val structuredField =
                                secret.fields.find { it.name == field } ?: return@run LookupResult.FieldNotFound
                            val value =
                                if (version == null) {
                                    secrets.findLatest(secret.id, environment.id, field)
                                } else {
                                    secrets.findVersion(secret.id, environment.id, version, field)
                                } ?: return@run LookupResult.NotFound
                            val decrypted =
                                decryptValue(
                                    project = project,
                                    environment = environment,
                                    secret = secret,
                                    value = value,
                                ) ?: return@run LookupResult.DecryptFailed
                            // Found carries the field's own name and type, not the secret's name.
                            LookupResult.Found(
                                name = structuredField.name,
                                value = decrypted,
                                type = structuredField.type.lowercaseName,
                            )
                        } else {
                            // A version selects that version of each declared field.
                            val values =
                                if (version == null) {
                                    secrets.findValues(secret.id, environment.id)
                                } else {
                                    // Fields lacking that version are dropped. For example, with
                                    // declared fields a, b, c and version 3 stored only for a and
                                    // c, the map holds a and c.
                                    secret.fields.mapNotNull { f ->
                                        secrets.findVersion(secret.id, environment.id, version, f.name)?.let { f.name to it }
                                    }.toMap()
                                }
                            // An empty map means nothing is stored for this secret in the
                            // environment, or nothing at the requested version.
                            if (values.isEmpty()) return@run LookupResult.NotFound
                            val decrypted =
                                buildList {
                                    // Walking the declared fields keeps their declared order and
                                    // skips any stored value whose name is not declared.
                                    for (f in secret.fields) {
                                        val value = values[f.name] ?: continue
                                        // buildList is inline, so return@run here abandons the
                                        // partial list, and one failing field turns the whole read
                                        // into DecryptFailed.
                                        val decryptedValue =
                                            decryptValue(
                                                project = project,
                                                environment = environment,
                                                secret = secret,
                                                value = value,
                                            ) ?: return@run LookupResult.DecryptFailed
                                        add(
                                            Field(
                                                name = f.name,
                                                value = decryptedValue,
                                                type = f.type.lowercaseName,
                                            ),
                                        )
                                    }
                                }
                            LookupResult.FoundFields(
                                name = secret.name,
                                fields = decrypted,
                            )
                        }
                    }
                }
            }

        // Every other result, including DecryptFailed, is audited as FAILURE.
        val outcome =
            if (result is LookupResult.Found || result is LookupResult.FoundFields) {
                AuditOutcome.SUCCESS
            } else {
                AuditOutcome.FAILURE
            }
        // The audit write is wrapped in an Exposed transaction and records the requested version
        // and field even when they are null.
        transaction {
            auditLog.record(
                actor = actor,
                event = ReadSecret(normalizedProjectSlug, normalizedEnvSlug, resolvedName, version, field),
                outcome = outcome,
                ip = origin,
            )
        }
        return result
    }

    // Returns null when no key wrapper matches the stored key version or decryption fails
    private fun decryptValue(
        project: Project,
        environment: Environment,
        secret: Secret,
        value: SecretValue,
    ): String? {
        // The stored keyVersion selects the wrapper, so a value decrypts only while the key ring
        // still holds the key version it was written under.
        val wrapper = keyRing.findKey(value.keyVersion) ?: return null
        // runCatching turns any exception from unwrapping or decrypting into null, which lookup
        // reports as DecryptFailed.
        return runCatching {
            // The additional authenticated data passed here is built from the project,
            // environment, secret and stored value of this read.
            val plaintext =
                wrapper.decryptWithWrappedKey(
                    ciphertext = value.ciphertext,
                    wrappedKey = value.wrappedDek,
                    aad = buildVersionAad(project, environment, secret, value),
                )
            // The plaintext bytes are decoded as UTF-8.
            plaintext.decodeToString()
        }.getOrNull()
    }
}
