/*
 * Persists projects in ProjectsTable through Exposed, and each method runs inside its own
 * transaction. Besides the slug and creator fields, each row carries a position column: insert
 * sets it to append after the current maximum, saveOrder rewrites it from a caller's list, and
 * findAll sorts by it. Lookups, rename and delete address projects by slug or id.
 */
package com.brinoza.burrow.secrets.persistence

import com.brinoza.burrow.secrets.model.Project
import com.brinoza.burrow.secrets.model.ProjectRepository
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

class ExposedProjectRepository : ProjectRepository {
    /**
     * The maximum position is read in the same transaction as the insert. With no projects the
     * fallback is -1, so the first project gets 0; positions 0, 1 and 4 give 5, so gaps left by
     * delete are not reused.
     */
    override fun insert(project: Project): Unit =
        transaction {
            // Append to the end of the current order.
            val nextPosition =
                (ProjectsTable.selectAll().maxOfOrNull { it[ProjectsTable.position] } ?: -1) + 1
            ProjectsTable.insert {
                it[id] = project.id
                it[slug] = project.slug
                it[position] = nextPosition
                it[createdBy] = project.createdBy
                it[createdById] = project.createdById
                it[createdAt] = project.createdAt
            }
        }

    override fun findAll(): List<Project> =
        transaction {
            // The order follows position, which insert and saveOrder maintain.
            ProjectsTable.selectAll()
                .orderBy(ProjectsTable.position)
                .map { it.toProject() }
        }

    override fun findBySlug(slug: String): Project? =
        transaction {
            ProjectsTable.selectAll()
                .where { ProjectsTable.slug eq slug }
                .firstOrNull()
                ?.toProject()
        }

    /**
     * Counts matching rows instead of loading a project; any count above zero means a project with
     * that slug exists.
     */
    override fun existsBySlug(slug: String): Boolean =
        transaction {
            ProjectsTable.selectAll()
                .where { ProjectsTable.slug eq slug }
                .count() > 0
        }

    /**
     * Only the slug changes; position and creator fields stay as they are, and an id that matches
     * no row updates nothing.
     */
    override fun rename(
        projectId: UUID,
        slug: String,
    ): Unit =
        transaction {
            ProjectsTable.update({ ProjectsTable.id eq projectId }) {
                it[ProjectsTable.slug] = slug
            }
        }

    /**
     * Writes each id's list index as its position, one UPDATE per id, all in a single transaction;
     * for example [c, a, b] sets c=0, a=1, b=2. Projects missing from the list keep their old
     * position, and ids with no row are skipped.
     */
    override fun saveOrder(projectIds: List<UUID>): Unit =
        transaction {
            projectIds.forEachIndexed { index, projectId ->
                ProjectsTable.update({ ProjectsTable.id eq projectId }) {
                    it[position] = index
                }
            }
        }

    /**
     * Removing a row leaves a gap in positions, which findAll tolerates because it only sorts by
     * them.
     */
    override fun delete(projectId: UUID): Unit =
        transaction {
            ProjectsTable.deleteWhere { id eq projectId }
        }

    /**
     * Position serves only for ordering and is not copied into Project.
     */
    private fun ResultRow.toProject(): Project =
        Project(
            id = this[ProjectsTable.id],
            slug = this[ProjectsTable.slug],
            createdBy = this[ProjectsTable.createdBy],
            createdById = this[ProjectsTable.createdById],
            createdAt = this[ProjectsTable.createdAt],
        )
}
