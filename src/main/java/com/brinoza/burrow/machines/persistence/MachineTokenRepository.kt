/*
 * Keeps machine tokens in MachineTokensTable and their per-project category grants in
 * MachineTokenGrantsTable, and turns rows back into MachineToken values through the private
 * toToken extension. Every store method opens its own transaction except rewrap, which opens none
 * and so relies on a transaction the caller already holds. Revocation and expiry auditing are
 * conditional updates that only fill a null column, so the affected row count tells the caller
 * whether its call won. Sealed token material sits in three nullable columns, and rewrap rewrites
 * the wrapped key and its version in place.
 */
package com.brinoza.burrow.machines.persistence

import com.brinoza.burrow.machines.access.MachineTokenStore
import com.brinoza.burrow.machines.access.MachineToken
import com.brinoza.burrow.machines.access.SealedToken
import com.brinoza.burrow.platform.core.RewrappableTable
import com.brinoza.burrow.secrets.model.Stage
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.andWhere
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

/** Persists machine tokens and their per-category grants. */
class MachineTokenRepository : MachineTokenStore, RewrappableTable {
    override fun tableName(): String = "sealed machine tokens"

    /**
     * All matching rows are collected before any update runs, so the reads finish before the
     * writes. Each collected row's wrapped bytes and old version go to block, and its result is
     * saved under keyVersion. The return value is the number of rows rewritten; for example, rows
     * at versions 1, 2 and 3 with keyVersion 3 give two updates and a result of 2.
     */
    override fun rewrap(
        block: (ByteArray, Int) -> ByteArray,
        keyVersion: Int,
    ): Int =
        MachineTokensTable
            .selectAll()
            .mapNotNull { row ->
                val wrapped = row[MachineTokensTable.tokenWrappedDek] ?: return@mapNotNull null
                // Rows missing either the wrapped key or its version hold no sealed token and are
                // left untouched.
                val version = row[MachineTokensTable.tokenKeyVersion] ?: return@mapNotNull null
                // Rows already at keyVersion are skipped, so a rerun after a partial pass only
                // touches the rows that still carry an older version.
                if (version == keyVersion) null else Triple(row[MachineTokensTable.id], wrapped, version)
            }.onEach { (id, wrapped, oldVersion) ->
                MachineTokensTable.update({ MachineTokensTable.id eq id }) {
                    it[tokenWrappedDek] = block(wrapped, oldVersion)
                    it[tokenKeyVersion] = keyVersion
                }
            }.size

    /** Persist a token plus all of its category grants atomically. */
    override fun store(
        token: MachineToken,
        grants: Map<UUID, Set<Stage>>,
    ) {
        // The token row and all its grant rows share one transaction, so an exception from any
        // grant insert discards the token row too. The token is inserted first because each grant
        // row carries its id.
        transaction {
            MachineTokensTable.insert {
                it[id] = token.id
                it[tokenHash] = token.tokenHash
                it[name] = token.name
                it[description] = token.description
                it[expiresAt] = token.expiresAt
                it[revokedAt] = token.revokedAt
                it[machineLifetimeSeconds] = token.machineLifetimeSeconds
                it[sourceCidr] = token.sourceCidr
                it[hostnamePattern] = token.hostnamePattern
                it[namePattern] = token.namePattern
                it[expiredAuditedAt] = token.expiredAuditedAt
                it[createdAt] = token.createdAt
                // A token without sealed material writes null into all three sealed columns, which
                // toToken reads back as no sealed token.
                it[tokenCiphertext] = token.sealedToken?.ciphertext
                it[tokenWrappedDek] = token.sealedToken?.wrappedDek
                it[tokenKeyVersion] = token.sealedToken?.keyVersion
            }
            // Each project and stage pair becomes its own row. An empty map, or a project with an
            // empty stage set, inserts no grant rows, so a token can be stored with no grants at
            // all.
            for ((projectId, stages) in grants) {
                for (stage in stages) {
                    MachineTokenGrantsTable.insert {
                        it[tokenId] = token.id
                        it[MachineTokenGrantsTable.projectId] = projectId
                        // The stage is stored as its lowerName text, and getGrants reads it back
                        // through Stage.parse.
                        it[MachineTokenGrantsTable.category] = stage.lowerName
                    }
                }
            }
        }
    }

    /** Fetch a token by its stored hash, or null if unknown. */
    override fun findByHash(tokenHash: String): MachineToken? =
        transaction {
            MachineTokensTable
                .selectAll()
                .where { MachineTokensTable.tokenHash eq tokenHash }
                .firstOrNull()
                ?.toToken()
        }

    /** Fetch a token by id, including revoked tokens, or null if unknown. */
    override fun findById(id: UUID): MachineToken? =
        transaction {
            MachineTokensTable
                .selectAll()
                .where { MachineTokensTable.id eq id }
                .firstOrNull()
                ?.toToken()
        }

    /** List tokens newest-first, optionally including revoked tokens. */
    override fun list(includeRevoked: Boolean): List<MachineToken> =
        transaction {
            val query = MachineTokensTable.selectAll()
            // andWhere changes the query in place, so its return value can be ignored here; the
            // ordering below then applies to the filtered query.
            if (!includeRevoked) query.andWhere { MachineTokensTable.revokedAt.isNull() }
            query.orderBy(MachineTokensTable.createdAt to SortOrder.DESC).map { it.toToken() }
        }

    /** Load grants grouped by project id. */
    override fun getGrants(tokenId: UUID): Map<UUID, Set<Stage>> =
        transaction {
            // A linked map keeps projects in the order their first grant row was read.
            val raw = linkedMapOf<UUID, MutableList<Stage?>>()
            MachineTokenGrantsTable
                .selectAll()
                .where { MachineTokenGrantsTable.tokenId eq tokenId }
                .forEach { row ->
                    raw.getOrPut(row[MachineTokenGrantsTable.projectId]) { mutableListOf() }
                        .add(Stage.parse(row[MachineTokenGrantsTable.category]))
                }
            // Categories that Stage.parse cannot read are dropped, repeated stages collapse into
            // the set, and a project left with no readable stage is removed. For example, rows
            // "read" and an unreadable value give that project {read}, while only unreadable
            // values leave the project out.
            raw.mapValues { (_, stages) -> stages.filterNotNull().toSet() }.filter { it.value.isNotEmpty() }
        }

    /**
     * Revoke a token (idempotent — refuses to overwrite an existing revocation). Returns true
     * iff this call performed the revocation.
     */
    override fun revoke(
        id: UUID,
        revokedAt: Long,
    ): Boolean =
        transaction {
            // Because the filter also requires revokedAt to be null, a second call matches zero
            // rows and returns false, and the first revocation time stays in place.
            MachineTokensTable.update({ (MachineTokensTable.id eq id) and (MachineTokensTable.revokedAt.isNull()) }) {
                it[MachineTokensTable.revokedAt] = revokedAt
            } == 1
        }

    /**
     * Claim the one-shot expiry audit for a token, stamping [auditedAt] if none has been
     * recorded yet. Returns true only for the caller that actually stamped it.
     */
    override fun markAudited(
        id: UUID,
        auditedAt: Long,
    ): Boolean =
        transaction {
            // The null check works as a claim: of two callers racing on the same expired token,
            // only one update changes a row and sees 1.
            MachineTokensTable.update({
                (MachineTokensTable.id eq id) and MachineTokensTable.expiredAuditedAt.isNull()
            }) {
                it[expiredAuditedAt] = auditedAt
            } == 1
        }

    /** Tokens that have expired but not yet been audited and were not explicitly revoked. */
    override fun findExpiredUnaudited(now: Long): List<MachineToken> =
        transaction {
            // The comparison is strict, so a token whose expiresAt equals now is not returned yet.
            // Revoked tokens are excluded even when they have also expired.
            MachineTokensTable
                .selectAll()
                .where {
                    (MachineTokensTable.expiresAt less now) and
                        MachineTokensTable.expiredAuditedAt.isNull() and
                        MachineTokensTable.revokedAt.isNull()
                }.map { it.toToken() }
        }

    override fun removeGrants(projectId: UUID) {
        // This deletes grant rows for the project across every token. Token rows are left in
        // place, even when this removes their last grant.
        transaction { MachineTokenGrantsTable.deleteWhere { MachineTokenGrantsTable.projectId eq projectId } }
    }
}

private fun ResultRow.toToken(): MachineToken =
    MachineToken(
        id = this[MachineTokensTable.id],
        tokenHash = this[MachineTokensTable.tokenHash],
        name = this[MachineTokensTable.name],
        description = this[MachineTokensTable.description],
        expiresAt = this[MachineTokensTable.expiresAt],
        machineLifetimeSeconds = this[MachineTokensTable.machineLifetimeSeconds],
        sourceCidr = this[MachineTokensTable.sourceCidr],
        hostnamePattern = this[MachineTokensTable.hostnamePattern],
        namePattern = this[MachineTokensTable.namePattern],
        revokedAt = this[MachineTokensTable.revokedAt],
        expiredAuditedAt = this[MachineTokensTable.expiredAuditedAt],
        createdAt = this[MachineTokensTable.createdAt],
        // Only a fully populated triple of sealed columns yields a sealed token.
        sealedToken =
            run {
                val ct = this[MachineTokensTable.tokenCiphertext]
                val wrappedDek = this[MachineTokensTable.tokenWrappedDek]
                val keyVersion = this[MachineTokensTable.tokenKeyVersion]
                // If only one or two of the three columns are set, the token is read as having no
                // sealed material.
                if (ct != null && wrappedDek != null && keyVersion != null) {
                    SealedToken(
                        ciphertext = ct,
                        wrappedDek = wrappedDek,
                        keyVersion = keyVersion,
                    )
                } else {
                    null
                }
            },
    )
