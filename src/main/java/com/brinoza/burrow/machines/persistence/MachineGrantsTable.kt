/*
 * Stores machine project grants, keyed by machine, project and category, so each such triple
 * appears at most once.
 */
package com.brinoza.burrow.machines.persistence

import org.jetbrains.exposed.sql.Table

/** Project grants held by a machine. */
object MachineGrantsTable : Table("machine_project_grants") {
    val machineId = uuid("machine_id")
    val projectId = uuid("project_id").index()
    val category = varchar("category", 16)
    override val primaryKey = PrimaryKey(machineId, projectId, category)
}
