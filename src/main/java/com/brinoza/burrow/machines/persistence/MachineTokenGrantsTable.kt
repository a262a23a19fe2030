package com.brinoza.burrow.machines.persistence

import org.jetbrains.exposed.sql.Table

/** Project-scoped grants fixed to a single machine token credential row. */
object MachineTokenGrantsTable : Table("machine_token_grants") {
    val tokenId = uuid("token_id")
    val projectId = uuid("project_id")
    val category = varchar("category", 16)
    /**
     * A token holds each category at most once per project.
     */
    override val primaryKey = PrimaryKey(tokenId, projectId, category)
}
