/*
 * Stores and reads secrets through Exposed across four tables: secret definitions in SecretsTable,
 * the field schema of structured secrets in StructuredSecretFieldsTable, encrypted per-environment
 * value versions in SecretValuesTable, and a per-environment display order in
 * SecretPositionsTable. Every public method runs in its own transaction, while the private mappers
 * toSecret and loadStructuredFields query inside whichever transaction called them. A single
 * secret's values are stored with an empty field name, so methods taking a nullable field name
 * turn null into "" for queries and toSecretValue turns "" back into null. Versions are chosen by
 * callers of insertValue, and reads treat the highest version as the latest.
 */
package com.brinoza.burrow.secrets.persistence

import com.brinoza.burrow.secrets.model.Secret
import com.brinoza.burrow.secrets.model.SecretKind
import com.brinoza.burrow.secrets.model.SecretRepository
import com.brinoza.burrow.secrets.model.SecretSummary
import com.brinoza.burrow.secrets.model.SecretValue
import com.brinoza.burrow.secrets.model.SecretVersionMeta
import com.brinoza.burrow.secrets.model.Secret.SingleSecret
import com.brinoza.burrow.secrets.model.StructuredField
import com.brinoza.burrow.secrets.model.Secret.StructuredSecret
import com.brinoza.burrow.secrets.model.ValueFormat
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import java.util.UUID

class ExposedSecretRepository : SecretRepository {
    /**
     * Matches the name exactly within one project and returns null when no row matches.
     */
    override fun findByName(projectId: UUID, name: String): Secret? {
        return transaction {
            SecretsTable.selectAll()
                .where { (SecretsTable.projectId eq projectId) and (SecretsTable.name eq name) }
                .firstOrNull()
                ?.toSecret()
        }
    }

    /**
     * Returns the stored secret for this project and name, which may have a different id and
     * creator than the argument if a row already existed.
     */
    override fun insertOrGet(secret: SingleSecret): SingleSecret {
        return transaction {
            // insertIgnore skips the row rather than throwing when it conflicts with an existing
            // one, so repeated calls with the same secret are harmless.
            SecretsTable.insertIgnore {
                it[id] = secret.id
                it[projectId] = secret.projectId
                it[name] = secret.name
                it[kind] = SecretKind.SINGLE.lowerName
                it[type] = secret.type.lowercaseName
                it[createdBy] = secret.createdBy
                it[createdById] = secret.createdById
                it[createdAt] = secret.createdAt
            }
            // Reads back by project and name, not by id, so the row that actually exists is
            // returned whether or not the insert above took effect; the cast throws if that
            // existing row is a structured secret.
            SecretsTable.selectAll()
                .where { (SecretsTable.projectId eq secret.projectId) and (SecretsTable.name eq secret.name) }
                .first()
                .toSecret() as SingleSecret
        }
    }

    /**
     * Returns true only when this call created the definition; the field schema is written only in
     * that case, so an existing secret's fields are never replaced.
     */
    override fun insertIfAbsent(secret: StructuredSecret): Boolean {
        return transaction {
            val inserted = SecretsTable.insertIgnore {
                it[id] = secret.id
                it[projectId] = secret.projectId
                it[name] = secret.name
                it[kind] = SecretKind.STRUCTURED.lowerName
                // Structured secrets keep a format per field, so the definition row only gets the
                // default format to fill the column.
                it[type] = ValueFormat.default.lowercaseName
                it[createdBy] = secret.createdBy
                it[createdById] = secret.createdById
                it[createdAt] = secret.createdAt
            }
            // An insertedCount of zero means the definition row was ignored.
            if (inserted.insertedCount <= 0) return@transaction false
            secret.fields.forEachIndexed { index, field ->
                StructuredSecretFieldsTable.insert {
                    it[StructuredSecretFieldsTable.secretId] = secret.id
                    it[StructuredSecretFieldsTable.name] = field.name
                    it[StructuredSecretFieldsTable.type] = field.type.lowercaseName
                    // The ordinal is the field's index in the list, which listFields and
                    // loadStructuredFields sort by to rebuild the original order.
                    it[StructuredSecretFieldsTable.ordinal] = index
                }
            }
            true
        }
    }

    /**
     * Replaces the whole order for one environment: ids [a, b, c] become positions 0, 1 and 2, and
     * an empty list leaves the environment with no stored order.
     */
    override fun saveOrder(environmentId: UUID, secretIds: List<UUID>) {
        transaction {
            // Old positions are cleared first so secrets dropped from the list lose their position
            // instead of keeping a stale one.
            SecretPositionsTable.deleteWhere { SecretPositionsTable.environmentId eq environmentId }
            secretIds.forEachIndexed { index, secretId ->
                SecretPositionsTable.insert {
                    it[SecretPositionsTable.environmentId] = environmentId
                    it[SecretPositionsTable.secretId] = secretId
                    it[SecretPositionsTable.position] = index
                }
            }
        }
    }

    /**
     * Same query as loadStructuredFields, wrapped in its own transaction for callers outside this
     * class.
     */
    override fun listFields(secretId: UUID): List<StructuredField> {
        return transaction {
            StructuredSecretFieldsTable.selectAll()
                .where { StructuredSecretFieldsTable.secretId eq secretId }
                .orderBy(StructuredSecretFieldsTable.ordinal to SortOrder.ASC)
                .map {
                    StructuredField(
                        name = it[StructuredSecretFieldsTable.name],
                        type = ValueFormat.parse(it[StructuredSecretFieldsTable.type]),
                    )
                }
        }
    }

    /**
     * Pass a null fieldName for a single secret; with stored versions 1, 2 and 3 for the same
     * secret, environment and field, version 3 is returned, and null when none exist.
     */
    override fun findLatest(secretId: UUID, environmentId: UUID, fieldName: String?): SecretValue? {
        return transaction {
            SecretValuesTable.selectAll()
                .where {
                    (SecretValuesTable.secretId eq secretId) and
                        (SecretValuesTable.environmentId eq environmentId) and
                        (SecretValuesTable.fieldName eq (fieldName ?: ""))
                }
                .orderBy(SecretValuesTable.version to SortOrder.DESC)
                .firstOrNull()
                ?.toSecretValue()
        }
    }

    /**
     * Looks up one exact version of one field, returning null when that version was never written.
     */
    override fun findVersion(
        secretId: UUID,
        environmentId: UUID,
        version: Int,
        fieldName: String?,
    ): SecretValue? {
        return transaction {
            SecretValuesTable.selectAll()
                .where {
                    (SecretValuesTable.secretId eq secretId) and
                        (SecretValuesTable.environmentId eq environmentId) and
                        (SecretValuesTable.fieldName eq (fieldName ?: "")) and
                        (SecretValuesTable.version eq version)
                }
                .firstOrNull()
                ?.toSecretValue()
        }
    }

    /**
     * Selects only metadata columns, so ciphertext and keys are not loaded; results are newest
     * first.
     */
    override fun listVersions(
        secretId: UUID,
        environmentId: UUID,
        fieldName: String?,
    ): List<SecretVersionMeta> {
        return transaction {
            SecretValuesTable
                .select(
                    SecretValuesTable.version,
                    SecretValuesTable.createdBy,
                    SecretValuesTable.createdById,
                    SecretValuesTable.createdAt,
                )
                .where {
                    (SecretValuesTable.secretId eq secretId) and
                        (SecretValuesTable.environmentId eq environmentId) and
                        (SecretValuesTable.fieldName eq (fieldName ?: ""))
                }
                .orderBy(SecretValuesTable.version to SortOrder.DESC)
                .map {
                    SecretVersionMeta(
                        version = it[SecretValuesTable.version],
                        createdBy = it[SecretValuesTable.createdBy],
                        createdById = it[SecretValuesTable.createdById],
                        createdAt = it[SecretValuesTable.createdAt],
                    )
                }
        }
    }

    /**
     * Covers structured fields only, since the filter excludes the empty field name of
     * single-secret values; that exclusion is what keeps the non-null assertion below from
     * failing.
     */
    override fun findValues(secretId: UUID, environmentId: UUID): Map<String, SecretValue> {
        return transaction {
            // The latest version per field is picked in memory: rows user v1, user v2 and pass v1
            // yield {user: v2, pass: v1}.
            SecretValuesTable
                .selectAll()
                .where {
                    (SecretValuesTable.secretId eq secretId) and
                        (SecretValuesTable.environmentId eq environmentId) and
                        (SecretValuesTable.fieldName neq "")
                }
                .map { it.toSecretValue() }
                .groupBy { it.fieldName!! }
                .mapValues { entry -> entry.value.maxBy { it.version } }
        }
    }

    /**
     * Writes exactly the version it is given; nothing here computes the next number.
     */
    override fun insertValue(value: SecretValue) {
        transaction {
            SecretValuesTable.insert {
                it[id] = value.id
                it[secretId] = value.secretId
                it[environmentId] = value.environmentId
                // A null field name is stored as "", matching the lookups that turn null into "".
                it[fieldName] = value.fieldName ?: ""
                it[version] = value.version
                it[ciphertext] = value.ciphertext
                it[wrappedDek] = value.wrappedDek
                it[keyVersion] = value.keyVersion
                it[createdBy] = value.createdBy
                it[createdById] = value.createdById
                it[createdAt] = value.createdAt
                it[aadVersion] = value.aadVersion
            }
        }
    }

    /**
     * Counts bound secrets per project, where a binding is a distinct (secret, environment) pair;
     * a secret with three versions in one environment and one in another adds 2 to its project.
     */
    override fun countByProject(): Map<UUID, Int> {
        return transaction {
            val projectBySecret = SecretsTable
                .selectAll()
                .associate { it[SecretsTable.id] to it[SecretsTable.projectId] }
            // Value rows whose secret id is absent from SecretsTable are dropped by mapNotNull,
            // and projects without any values do not appear in the result.
            SecretValuesTable
                .select(SecretValuesTable.secretId, SecretValuesTable.environmentId)
                .withDistinct()
                .mapNotNull { row -> projectBySecret[row[SecretValuesTable.secretId]] }
                .groupingBy { it }
                .eachCount()
        }
    }

    /**
     * For each environment, counts how many of the project's secrets have at least one value
     * there.
     */
    override fun countByEnvironment(projectId: UUID): Map<UUID, Int> {
        return transaction {
            val projectSecretIds = SecretsTable
                .select(SecretsTable.id)
                .where { SecretsTable.projectId eq projectId }
                .map { it[SecretsTable.id] }
                .toSet()
            // Returns early so that a project without secrets does not scan every value pair.
            if (projectSecretIds.isEmpty()) return@transaction emptyMap()
            // Distinct pairs are read for all projects and filtered in memory against this
            // project's ids.
            SecretValuesTable
                .select(SecretValuesTable.environmentId, SecretValuesTable.secretId)
                .withDistinct()
                .filter { it[SecretValuesTable.secretId] in projectSecretIds }
                .groupingBy { it[SecretValuesTable.environmentId] }
                .eachCount()
        }
    }

    /**
     * Lists the project's secrets that have a value in this environment, with who changed them and
     * when, in the environment's saved order.
     */
    override fun summaries(projectId: UUID, environmentId: UUID): List<SecretSummary> {
        return transaction {
            // Maps secret id to saved position; secrets missing from this map have no stored
            // position.
            val positions = SecretPositionsTable
                .select(SecretPositionsTable.secretId, SecretPositionsTable.position)
                .where { SecretPositionsTable.environmentId eq environmentId }
                .associate { it[SecretPositionsTable.secretId] to it[SecretPositionsTable.position] }
            val summaries = mutableListOf<SecretSummary>()
            SecretsTable
                .selectAll()
                .where { SecretsTable.projectId eq projectId }
                .forEach { row ->
                    when (val secret = row.toSecret()) {
                        is SingleSecret -> {
                            val value = SecretValuesTable
                                .selectAll()
                                .where {
                                    (SecretValuesTable.secretId eq secret.id) and
                                        (SecretValuesTable.environmentId eq environmentId) and
                                        (SecretValuesTable.fieldName eq "")
                                }
                                .orderBy(SecretValuesTable.version to SortOrder.DESC)
                                .firstOrNull()
                                ?.toSecretValue()
                                ?: return@forEach
                            summaries += SecretSummary(
                                secret = secret,
                                version = value.version,
                                updatedAt = value.createdAt,
                                updatedBy = value.createdBy,
                                updatedById = value.createdById,
                            )
                        }

                        is StructuredSecret -> {
                            // Structured fields are versioned separately, so the summary uses the
                            // most recently created value of any field and reports no version.
                            val value = SecretValuesTable
                                .selectAll()
                                .where {
                                    (SecretValuesTable.secretId eq secret.id) and
                                        (SecretValuesTable.environmentId eq environmentId) and
                                        (SecretValuesTable.fieldName neq "")
                                }
                                .orderBy(SecretValuesTable.createdAt to SortOrder.DESC)
                                .firstOrNull()
                                ?.toSecretValue()
                                ?: return@forEach
                            summaries += SecretSummary(
                                secret = secret,
                                version = null,
                                updatedAt = value.createdAt,
                                updatedBy = value.createdBy,
                                updatedById = value.createdById,
                            )
                        }
                    }
                }

            // Positioned secrets come first by position and the rest follow via Int.MAX_VALUE,
            // with ties broken by lowercase name: with positions {b: 0}, secrets a, b and C come
            // out as b, a, C.
            summaries.sortedWith(
                compareBy(
                    { positions[it.secret.id] ?: Int.MAX_VALUE },
                    { it.secret.name.lowercase() },
                )
            )
        }
    }

    /**
     * Removes every version of every field of the secret in one environment and returns the number
     * of rows deleted, which is 0 when nothing was bound.
     */
    override fun unbind(secretId: UUID, environmentId: UUID): Int {
        return transaction {
            SecretValuesTable.deleteWhere {
                (SecretValuesTable.secretId eq secretId) and
                    (SecretValuesTable.environmentId eq environmentId)
            }
        }
    }

    /**
     * True when any value row exists for the secret in any environment; limit(1) keeps the query
     * to one row.
     */
    override fun hasBindings(secretId: UUID): Boolean {
        return transaction {
            SecretValuesTable
                .selectAll()
                .where { SecretValuesTable.secretId eq secretId }
                .limit(1)
                .any()
        }
    }

    /**
     * Only the SecretsTable row is targeted by this delete.
     */
    override fun delete(secretId: UUID) {
        transaction {
            SecretsTable.deleteWhere { SecretsTable.id eq secretId }
        }
    }

    /**
     * Updates the name by id; since nothing is returned, an unknown id has no visible effect.
     */
    override fun rename(secretId: UUID, name: String) {
        transaction {
            SecretsTable.update({ SecretsTable.id eq secretId }) {
                it[SecretsTable.name] = name
            }
        }
    }

    /**
     * Opens no transaction, so it must be called from inside one, as toSecret is in every method
     * here.
     */
    private fun loadStructuredFields(secretId: UUID): List<StructuredField> {
        return StructuredSecretFieldsTable.selectAll()
            .where { StructuredSecretFieldsTable.secretId eq secretId }
            .orderBy(StructuredSecretFieldsTable.ordinal to SortOrder.ASC)
            .map {
                StructuredField(
                    name = it[StructuredSecretFieldsTable.name],
                    type = ValueFormat.parse(it[StructuredSecretFieldsTable.type]),
                )
            }
    }

    /**
     * The stored kind decides the subtype; structured rows cost one extra field query each, which
     * in summaries means a query per structured secret.
     */
    private fun ResultRow.toSecret(): Secret {
        val secretId = this[SecretsTable.id]
        return when (SecretKind.parse(this[SecretsTable.kind])) {
            SecretKind.SINGLE -> SingleSecret(
                id = secretId,
                projectId = this[SecretsTable.projectId],
                name = this[SecretsTable.name],
                type = ValueFormat.parse(this[SecretsTable.type]),
                createdBy = this[SecretsTable.createdBy],
                createdById = this[SecretsTable.createdById],
                createdAt = this[SecretsTable.createdAt],
            )

            // Fields come from the schema table in ordinal order, not from the format column of
            // this row.
            SecretKind.STRUCTURED -> StructuredSecret(
                id = secretId,
                projectId = this[SecretsTable.projectId],
                name = this[SecretsTable.name],
                fields = loadStructuredFields(secretId),
                createdBy = this[SecretsTable.createdBy],
                createdById = this[SecretsTable.createdById],
                createdAt = this[SecretsTable.createdAt],
            )
        }
    }

    // Values of single secrets are stored with an empty field name.
    private fun ResultRow.toSecretValue(): SecretValue {
        // The mapping back to null mirrors insertValue, so a value written with a null field name
        // reads back with a null field name.
        return SecretValue(
            id = this[SecretValuesTable.id],
            secretId = this[SecretValuesTable.secretId],
            environmentId = this[SecretValuesTable.environmentId],
            fieldName = this[SecretValuesTable.fieldName].takeIf { it.isNotEmpty() },
            version = this[SecretValuesTable.version],
            ciphertext = this[SecretValuesTable.ciphertext],
            wrappedDek = this[SecretValuesTable.wrappedDek],
            keyVersion = this[SecretValuesTable.keyVersion],
            createdBy = this[SecretValuesTable.createdBy],
            createdById = this[SecretValuesTable.createdById],
            createdAt = this[SecretValuesTable.createdAt],
            aadVersion = this[SecretValuesTable.aadVersion],
        )
    }
}
