/*
 * Stores and reads project environments in EnvironmentsTable through Exposed, and each repository
 * method runs in its own transaction block. Writes copy Environment fields into columns and save
 * the category as its lowerName string. Reads turn rows back into Environment through
 * toEnvironment, which parses that string again. Lookups are scoped by project id, while
 * countByProject aggregates across all projects in one grouped query.
 */
package com.brinoza.burrow.secrets.persistence

import com.brinoza.burrow.secrets.model.Environment
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.Stage
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

class ExposedEnvironmentRepository : EnvironmentRepository {
    override fun insert(environment: Environment): Unit =
        transaction {
            EnvironmentsTable.insert {
                it[id] = environment.id
                it[projectId] = environment.projectId
                it[parentId] = environment.parentId
                it[name] = environment.name
                it[slug] = environment.slug
                it[isDefault] = environment.isDefault
                it[category] = environment.category.lowerName
                it[createdBy] = environment.createdBy
                it[createdById] = environment.createdById
                it[createdAt] = environment.createdAt
            }
        }

    /**
     * Returns every environment of one project sorted by slug; a project id with no rows yields an
     * empty list.
     */
    override fun findByProject(projectId: UUID): List<Environment> =
        transaction {
            EnvironmentsTable.selectAll()
                .where { EnvironmentsTable.projectId eq projectId }
                .orderBy(EnvironmentsTable.slug)
                .map { it.toEnvironment() }
        }

    /**
     * Filters on both project id and slug, so a slug is only matched within the given project;
     * returns the first matching row mapped to Environment, or null when none matches.
     */
    override fun findBySlug(
        projectId: UUID,
        slug: String,
    ): Environment? =
        transaction {
            EnvironmentsTable.selectAll()
                .where {
                    (EnvironmentsTable.projectId eq projectId) and
                        (EnvironmentsTable.slug eq slug)
                }
                .firstOrNull()
                ?.toEnvironment()
        }

    /**
     * Updates name and slug together for the row with this id; an id that matches no row changes
     * nothing and raises no error.
     */
    override fun rename(
        environmentId: UUID,
        name: String,
        slug: String,
    ): Unit =
        transaction {
            EnvironmentsTable.update({ EnvironmentsTable.id eq environmentId }) {
                it[EnvironmentsTable.name] = name
                it[EnvironmentsTable.slug] = slug
            }
        }

    override fun delete(environmentId: UUID): Unit =
        transaction {
            EnvironmentsTable.deleteWhere { id eq environmentId }
        }

    /**
     * Counts environments per project id with a single GROUP BY query, so projects with no
     * environments get no key in the map. Exposed returns each count as a Long, which is narrowed
     * to Int here.
     */
    override fun countByProject(): Map<UUID, Int> =
        transaction {
            val count = EnvironmentsTable.projectId.count()
            EnvironmentsTable
                .select(EnvironmentsTable.projectId, count)
                .groupBy(EnvironmentsTable.projectId)
                .associate { it[EnvironmentsTable.projectId] to it[count].toInt() }
        }

    /**
     * A category string that Stage.parse maps to null falls back to Stage.DEVELOPMENT, so a row
     * with an unrecognised category still loads instead of failing.
     */
    private fun ResultRow.toEnvironment(): Environment =
        Environment(
            id = this[EnvironmentsTable.id],
            projectId = this[EnvironmentsTable.projectId],
            parentId = this[EnvironmentsTable.parentId],
            name = this[EnvironmentsTable.name],
            slug = this[EnvironmentsTable.slug],
            isDefault = this[EnvironmentsTable.isDefault],
            category = Stage.parse(this[EnvironmentsTable.category]) ?: Stage.DEVELOPMENT,
            createdBy = this[EnvironmentsTable.createdBy],
            createdById = this[EnvironmentsTable.createdById],
            createdAt = this[EnvironmentsTable.createdAt],
        )
}
