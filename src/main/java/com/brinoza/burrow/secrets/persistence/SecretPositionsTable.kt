package com.brinoza.burrow.secrets.persistence

import org.jetbrains.exposed.sql.Table

/**
 * Stores an integer position for each secret within an environment.
 */
object SecretPositionsTable : Table("secret_positions") {
    val environmentId = uuid("environment_id")
    val secretId = uuid("secret_id")
    val position = integer("position")

    /**
     * The composite key allows one position row per environment and secret pair.
     */
    override val primaryKey = PrimaryKey(environmentId, secretId)
}
