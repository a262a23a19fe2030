package com.brinoza.burrow

import com.brinoza.database.DatabaseBootstrap
import org.jetbrains.exposed.sql.transactions.TransactionManager
import java.sql.DriverManager

/**
 * A database of a test's own on the local PostgreSQL (user postgres, trust), migrated and connected as
 * the program does it ([DatabaseBootstrap.openDatabase]) and made Exposed's default.
 */
object TestDatabase {
    const val SERVER = "jdbc:postgresql://127.0.0.1:5432"

    /** Creates [name] afresh, migrates it and makes it the default database; returns its JDBC URL. */
    fun create(name: String): String {
        drop(name)
        admin("CREATE DATABASE $name")
        TransactionManager.defaultDatabase = DatabaseBootstrap.openDatabase("$SERVER/$name", "postgres", "", 4)
        return "$SERVER/$name"
    }

    fun drop(name: String) {
        TransactionManager.defaultDatabase?.let { TransactionManager.closeAndUnregister(it) }
        admin("DROP DATABASE IF EXISTS $name WITH (FORCE)")
    }

    private fun admin(sql: String) =
        DriverManager.getConnection("$SERVER/postgres", "postgres", "").use { it.createStatement().execute(sql) }
}
