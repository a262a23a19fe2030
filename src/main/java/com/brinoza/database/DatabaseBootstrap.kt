package com.brinoza.database

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import org.flywaydb.core.Flyway
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.LoggerFactory

/**
 * Opens the application's PostgreSQL database and sets up its schema, either
 * with versioned Flyway SQL migrations or with Exposed's schema generation.
 *
 * ## Self-provisioning
 *
 * When [openDatabase] is given [Admin] credentials it creates the application
 * database and login role themselves when they are missing, before the schema
 * step.
 */
object DatabaseBootstrap {
  private val log = LoggerFactory.getLogger(DatabaseBootstrap::class.java)

  /**
   * Connection to an already-existing database as a role allowed to
   * `CREATE ROLE` / `CREATE DATABASE`, on the server the application's
   * database lives on.
   */
  data class Admin(val jdbcUrl: String, val user: String, val password: String)

  /**
   * Builds [Admin] credentials from wiring, returning null when any part is
   * missing or blank rather than constructing one.
   *
   * Null is not an error: a deployment that leaves them unset simply does not
   * self-provision.
   */
  fun parseAdmin(
    jdbcUrl: String?,
    user: String?,
    password: String?,
  ): Admin? =
    Admin(
      jdbcUrl = jdbcUrl?.trim()?.ifBlank { null } ?: return null,
      user = user?.trim()?.ifBlank { null } ?: return null,
      password = password?.ifBlank { null } ?: return null,
    )

  /**
   * Opens (and migrates) the database. With [MigrationMode.Migrations] (the
   * default) the schema is owned by versioned SQL migrations. With
   * [MigrationMode.Exposed] the Exposed schema is generated instead, creating
   * missing tables within one transaction.
   *
   * With [admin] the database and role are created first when absent. This is
   * an *addition* to the schema step rather than a replacement.
   */
  fun openDatabase(
    url: String,
    user: String,
    password: String,
    poolSize: Int = 8,
    admin: Admin? = null,
    mode: MigrationMode = MigrationMode.Migrations(),
  ): Database {
    // Provisioning runs before Flyway and the pool, so both connect to a role and database that
    // already exist.
    admin?.let { ensureRoleAndDatabase(url, user, password, it) }
    when (mode) {
      is MigrationMode.Migrations -> Flyway
        .configure()
        .dataSource(url, user, password)
        .locations("classpath:db/migration")
        .baselineOnMigrate(mode.baseline)
        .load()
        .migrate()
      is MigrationMode.Exposed -> Unit
    }
    // The pool is built only after migrations finish, so its connections see the migrated schema.
    val config =
      HikariConfig().apply {
        jdbcUrl = url
        username = user
        this.password = password
        driverClassName = "org.postgresql.Driver"
        maximumPoolSize = poolSize
      }
    val database = Database.connect(HikariDataSource(config))
    // An empty table list opens no transaction and creates nothing.
    if (mode is MigrationMode.Exposed && mode.tables.isNotEmpty()) {
      // All tables are created in a single transaction, so a failure rolls back every table
      // created in this step.
      transaction(database) { createTables(mode, this) }
    }
    return database
  }

  /**
   * Creates the role and database when this configuration's own credentials
   * cannot connect, using [admin].
   *
   * Idempotent, and safe to call on every start: when the application can
   * already connect there is nothing to do, and each object is still checked
   * for existence before creating, so existing objects are never touched.
   */
  private fun ensureRoleAndDatabase(
    url: String,
    user: String,
    password: String,
    admin: Admin,
  ) {
    // Any SQLException counts as "cannot connect", whatever its cause, so a start where the
    // application can already log in never opens the admin connection.
    if (canConnect(url, user, password)) return

    val database =
      extractDatabaseName(url)
        ?: throw IllegalStateException(
          "Cannot create the database: '$url' has no database name in it",
        )

    DriverManager.getConnection(admin.jdbcUrl, admin.user, admin.password).use { connection ->
      val roleExists = roleExists(connection, user)
      val databaseExists = databaseExists(connection, database)

      // Reached only after the application's own login failed, so some other cause must be at
      // fault; returning leaves both objects untouched, and the inline use still closes the admin
      // connection.
      if (roleExists && databaseExists) {
        // Both exist but we could not connect, so the failure has another
        // cause; the normal connection afterwards will report it.
        log.warn(
          "role '{}' and database '{}' both exist — leaving them alone; " +
            "the connection failure is not a missing database",
          user,
          database,
        )
        return
      }

      // Quoted once and reused as the OWNER of the new database below.
      val identifier = quoteIdentifier(user)
      // The role is created before the database because CREATE DATABASE ... OWNER needs the owner
      // role to exist already.
      if (!roleExists) {
        connection.createStatement().use { statement ->
          statement.executeUpdate("CREATE ROLE $identifier LOGIN PASSWORD ${quoteLiteral(password)}")
        }
        log.info("created role '{}'", user)
      }
      if (!databaseExists) {
        connection.createStatement().use { statement ->
          statement.executeUpdate("CREATE DATABASE ${quoteIdentifier(database)} OWNER $identifier")
        }
        log.info("created database '{}' owned by '{}'", database, user)
      }
    }
  }

  /** Whether these credentials can open a connection right now. */
  private fun canConnect(
    url: String,
    user: String,
    password: String,
  ): Boolean =
    try {
      // The connection is closed at once; only whether it opens is tested.
      DriverManager.getConnection(url, user, password).use { true }
    } catch (e: SQLException) {
      // Only SQLException means false; any other exception propagates to the caller.
      false
    }

  private fun roleExists(
    connection: Connection,
    role: String,
  ): Boolean =
    connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?").use { statement ->
      statement.setString(1, role)
      // True when the query returns at least one row.
      statement.executeQuery().use { it.next() }
    }

  private fun databaseExists(
    connection: Connection,
    name: String,
  ): Boolean =
    connection
      .prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")
      .use { statement ->
        statement.setString(1, name)
        statement.executeQuery().use { it.next() }
      }

  /**
   * The database a JDBC URL points at: `jdbc:postgresql://host:5432/name?x=y`
   * → `name`. Null when the URL names no database.
   */
  fun extractDatabaseName(url: String): String? =
    url
      .substringAfterLast('/', "")
      .substringBefore('?')
      .ifBlank { null }

  // DDL cannot be parameterized, so the names are interpolated into the
  // statement instead. Quoted, and rejected if they contain anything a quoted
  // identifier does not safely absorb.
  fun quoteIdentifier(name: String): String {
    // 63 is PostgreSQL's identifier length limit; a longer name would be truncated by the server.
    require(name.isNotBlank() && name.length <= 63) { "Invalid SQL identifier: '$name'" }
    // A double quote would end the quoted identifier early, and PostgreSQL text cannot hold a NUL
    // character.
    require('"' !in name && '\u0000' !in name) { "Invalid SQL identifier: '$name'" }
    return "\"$name\""
  }

  /** [quoteIdentifier]'s counterpart for string literals. */
  fun quoteLiteral(value: String): String = "'${value.replace("'", "''")}'"

  private fun createTables(
    mode: MigrationMode.Exposed,
    transaction: Transaction,
  ) {
    SchemaUtils.create(*mode.tables.toTypedArray())
  }

  /** Selects how the application's database schema is created. */
  sealed interface MigrationMode {
    /**
     * Runs the versioned SQL migrations.
     *
     * When the database already holds a schema but no Flyway history,
     * [baseline] adopts it at the baseline version so only later migrations
     * run, instead of failing on re-created tables.
     */
    data class Migrations(
      val baseline: Boolean = false,
    ) : MigrationMode

    /** Creates any missing tables from these Exposed table definitions. */
    data class Exposed(
      val tables: List<Table>,
    ) : MigrationMode
  }
}
