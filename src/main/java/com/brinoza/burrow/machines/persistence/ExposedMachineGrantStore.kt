/*
 * Keeps track of which Stage categories each machine is granted within each project, stored as
 * rows in MachineGrantsTable through Exposed. Each public method opens its own transaction and
 * hands off to a private Transaction extension that runs the query, so callers never manage
 * transactions. A category is stored as the Stage's lowerName string. Reads turn it back with
 * Stage.parse and drop any value that fails to parse, while the per-category count returns the raw
 * strings. setCategories replaces the whole set for one machine and project pair, and the delete
 * methods clear every row for one machine or one project.
 */
package com.brinoza.burrow.machines.persistence

import com.brinoza.burrow.machines.access.AccessPolicy
import com.brinoza.burrow.secrets.model.Stage
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.countDistinct
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

class ExposedMachineGrantStore : AccessPolicy {

    override fun getCategories(machineId: UUID, projectId: UUID): Set<Stage> = transaction {
        selectCategories(machineId, projectId)
    }

    override fun setCategories(machineId: UUID, projectId: UUID, categories: Set<Stage>) = transaction {
        replaceCategories(machineId, projectId, categories)
    }

    override fun getCategoriesByMachine(projectId: UUID): Map<UUID, Set<Stage>> = transaction {
        groupCategoriesByMachine(projectId)
    }

    override fun getCategoriesByProject(machineId: UUID): Map<UUID, Set<Stage>> = transaction {
        groupCategoriesByProject(machineId)
    }

    override fun countMachinesPerProject(): Map<UUID, Int> = transaction {
        queryMachineCountsByProject()
    }

    override fun countMachinesPerCategory(projectId: UUID): Map<String, Int> = transaction {
        queryMachineCountsByCategory(projectId)
    }

    /**
     * The block body throws away the deleted-row count returned by deleteMachineGrants, so callers
     * get Unit.
     */
    override fun deleteByMachine(machineId: UUID) {
        transaction {
            deleteMachineGrants(machineId)
        }
    }

    override fun deleteByProject(projectId: UUID) {
        transaction {
            deleteProjectGrants(projectId)
        }
    }

    /**
     * Only rows matching both ids are read; unparseable categories are skipped and toSet collapses
     * duplicate rows.
     */
    private fun Transaction.selectCategories(machineId: UUID, projectId: UUID): Set<Stage> {
        return MachineGrantsTable.selectAll()
            .where {
                (MachineGrantsTable.machineId eq machineId) and (MachineGrantsTable.projectId eq projectId)
            }
            .mapNotNull { Stage.parse(it[MachineGrantsTable.category]) }
            .toSet()
    }

    /**
     * Deleting and then inserting inside the one transaction from setCategories leaves exactly the
     * given categories stored; an empty set leaves the pair with no rows, and a failed insert
     * rolls the delete back with the transaction.
     */
    private fun Transaction.replaceCategories(machineId: UUID, projectId: UUID, categories: Set<Stage>) {
        MachineGrantsTable.deleteWhere {
            (MachineGrantsTable.machineId eq machineId) and (MachineGrantsTable.projectId eq projectId)
        }
        for (category in categories) {
            MachineGrantsTable.insert {
                it[MachineGrantsTable.machineId] = machineId
                it[MachineGrantsTable.projectId] = projectId
                it[MachineGrantsTable.category] = category.lowerName
            }
        }
    }

    /**
     * groupBy keeps the null parse results in each list until mapValues filters them out, so a
     * machine whose categories are all unparseable still appears, with an empty set.
     */
    private fun Transaction.groupCategoriesByMachine(projectId: UUID): Map<UUID, Set<Stage>> {
        return MachineGrantsTable.selectAll()
            .where { MachineGrantsTable.projectId eq projectId }
            .groupBy(
                keySelector = { it[MachineGrantsTable.machineId] },
                valueTransform = { Stage.parse(it[MachineGrantsTable.category]) }
            )
            .mapValues { it.value.filterNotNull().toSet() }
    }

    /**
     * This mirrors groupCategoriesByMachine with the roles swapped, keyed by project for one
     * machine.
     */
    private fun Transaction.groupCategoriesByProject(machineId: UUID): Map<UUID, Set<Stage>> {
        return MachineGrantsTable.selectAll()
            .where { MachineGrantsTable.machineId eq machineId }
            .groupBy(
                keySelector = { it[MachineGrantsTable.projectId] },
                valueTransform = { Stage.parse(it[MachineGrantsTable.category]) }
            )
            .mapValues { it.value.filterNotNull().toSet() }
    }

    private fun Transaction.queryMachineCountsByProject(): Map<UUID, Int> {
        // countDistinct makes a machine with several categories in a project count once: rows
        // (m1,p1,a), (m1,p1,b) and (m2,p1,a) give p1 → 2; toInt narrows the Long count.
        val countAgg = MachineGrantsTable.machineId.countDistinct()
        return MachineGrantsTable
            .select(MachineGrantsTable.projectId, countAgg)
            .groupBy(MachineGrantsTable.projectId)
            .associate { row ->
                row[MachineGrantsTable.projectId] to row[countAgg].toInt()
            }
    }

    /**
     * The map is keyed by the raw stored string rather than a parsed Stage, so values that
     * Stage.parse would reject are counted too; rows (m1,p,a) and (m2,p,a) give "a" → 2.
     */
    private fun Transaction.queryMachineCountsByCategory(projectId: UUID): Map<String, Int> {
        val countAgg = MachineGrantsTable.machineId.countDistinct()
        return MachineGrantsTable
            .select(MachineGrantsTable.category, countAgg)
            .where { MachineGrantsTable.projectId eq projectId }
            .groupBy(MachineGrantsTable.category)
            .associate { row ->
                row[MachineGrantsTable.category] to row[countAgg].toInt()
            }
    }

    /**
     * Returns the number of rows removed, which is zero when the machine had no grants.
     */
    private fun Transaction.deleteMachineGrants(machineId: UUID): Int {
        return MachineGrantsTable.deleteWhere { MachineGrantsTable.machineId eq machineId }
    }

    private fun Transaction.deleteProjectGrants(projectId: UUID): Int {
        return MachineGrantsTable.deleteWhere { MachineGrantsTable.projectId eq projectId }
    }
}
