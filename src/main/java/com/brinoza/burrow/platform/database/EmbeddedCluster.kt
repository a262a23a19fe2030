package com.brinoza.burrow.platform.database

import com.brinoza.database.DatabaseBootstrap
import io.zonky.test.db.postgres.embedded.EmbeddedPostgres
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * A private PostgreSQL cluster, started in-process, that belongs to this Burrow and to nothing else.
 *
 * The cluster listens only on `127.0.0.1`, opens no Unix socket, and runs with `fsync`,
 * `synchronous_commit` and `full_page_writes` on. Its connection details are kept in `cluster.json`
 * next to the data directory.
 *
 * When the data directory was written by another PostgreSQL major version than the bundled one, the
 * old cluster is moved aside and a new one is rebuilt from the logical dump in [dumpDir].
 */
internal class EmbeddedCluster(baseDirectory: String) {

    private val log = LoggerFactory.getLogger(EmbeddedCluster::class.java)

    private val dbDir = File(baseDirectory, "db")
    private val dataDir = File(dbDir, "pgdata")
    private val binDir = File(dbDir, "bin")
    private val stateFile = File(dbDir, "cluster.json")

    /** Where the logical dump used to rebuild the cluster after a major version change lives. */
    private val dumpDir = File(dbDir, "dump")

    private var postgres: EmbeddedPostgres? = null
    private var state: State? = null

    /**
     * The name of the directory holding the cluster that [upgrade] moved aside, or null when there
     * is nothing to rebuild. Cleared once [finishStartup] has restored the dump.
     */
    private var oldClusterName: String? = null

    /**
     * Starts the cluster, initialising it on first run, and returns how to reach the managed
     * database.
     *
     * The cluster is not sealed here; [seal] (through [finishStartup]) does that.
     *
     * @throws IllegalStateException when the data directory was written by another major version of
     *   PostgreSQL and there is no dump to rebuild it from, or the started cluster does not report
     *   the bundled version and the required settings.
     */
    @Throws(IOException::class, SQLException::class)
    fun start(): ClusterConnection {
        dbDir.mkdirs()

        val found = readState()
        val foundVersion = readServerVersion()

        // An upgrade needs both a stored state and a readable PG_VERSION that differs. Without a
        // state file, a foreign data directory falls through to the normal start path.
        if (found != null && foundVersion != null && foundVersion != BUNDLED_PG_MAJOR) {
            return upgrade(foundVersion, found)
        }

        // A server already answering with the stored credentials is adopted as is. [postgres]
        // stays null, so [seal] and [stop] do nothing for it.
        if (found != null && canConnect(found)) {
            state = found
            log.info("adopting the Postgres already serving {} on port {}", dataDir.absolutePath, found.port)
            return connectionFor(found, admin = null)
        }

        // The stored state is reused when it exists but nothing answered, so the port and
        // passwords stay the same across restarts. New credentials are made only on a first run.
        val fresh = found ?: State(
            port = freePort(),
            role = DEFAULT_ROLE,
            password = generatePassword(),
            database = DEFAULT_DATABASE,
            superuserPassword = generatePassword(),
        )
        state = fresh

        postgres = startPostgres(fresh)

        if (found != null) {
            // An existing cluster from the stored state: nothing to initialise.
            return connectionFor(fresh, admin = null)
        }

        // The state file is written only after the server came up. A first start that throws
        // leaves no file, and the next run generates new credentials.
        writeStateFile(fresh)
        log.info("initialised a Postgres cluster in {} on port {}", dataDir.absolutePath, fresh.port)
        // The superuser is given its password only by [seal], which runs after start, so these
        // admin credentials carry an empty one.
        val adminUrl = postgres!!.getJdbcUrl(ADMIN_USER, "postgres")
        return connectionFor(
            fresh,
            admin = DatabaseBootstrap.Admin(adminUrl, ADMIN_USER, password = "")
        )
    }

    /**
     * Starts the cluster without a Unix socket, and refuses it unless it reports the bundled major
     * version and every value in [SERVER_SETTINGS].
     */
    @Throws(IOException::class, SQLException::class)
    private fun startPostgres(state: State): EmbeddedPostgres {
        val embedded = EmbeddedPostgres.builder()
            .setDataDirectory(dataDir)
            .setCleanDataDirectory(false)
            .setPort(state.port)
            // The server binaries are kept next to the data.
            .setOverrideWorkingDirectory(binDir)
            // Loopback TCP only, and no Unix socket.
            .setServerConfig("listen_addresses", "127.0.0.1")
            .setServerConfig("unix_socket_directories", "")
            // Durability settings, checked again below once the server is up.
            .setServerConfig("fsync", "on")
            .setServerConfig("synchronous_commit", "on")
            .setServerConfig("full_page_writes", "on")
            // The library's own connections log in as the superuser with its generated password.
            .setConnectConfig("password", state.superuserPassword)
            .start()

        embedded.postgresDatabase.connection.use { c ->
            c.createStatement().use { st ->
                st.executeQuery("SHOW server_version_num").use { rs ->
                    rs.next()
                    // server_version_num is major × 10000 + minor, so 160004 / 10_000 = 16.
                    val major = rs.getInt(1) / 10_000
                    check(major == BUNDLED_PG_MAJOR) {
                        "the bundled binaries are PostgreSQL $major but BUNDLED_PG_MAJOR says " +
                            "$BUNDLED_PG_MAJOR — the constant and the dependency have drifted apart"
                    }
                }
            }

            // Refuse to run with any of the required settings changed.
            for ((setting, expected) in SERVER_SETTINGS) {
                val actual = c.createStatement().use { st ->
                    st.executeQuery("SHOW $setting").use { rs ->
                        rs.next()
                        // With no socket directories configured, SHOW returns the empty string,
                        // which is compared as is.
                        rs.getString(1)
                    }
                }
                check(actual == expected) {
                    "the embedded cluster started with $setting=$actual, which this Burrow does not " +
                        "run its vault on (expected $expected)"
                }
            }
        }
        return embedded
    }

    /**
     * Seals the cluster: gives the superuser its password and rewrites `pg_hba.conf` so that every
     * connection must authenticate.
     *
     * A `pg_hba.conf` that already starts with [SEAL_MARKER] is left alone.
     */
    @Throws(IOException::class, SQLException::class)
    fun seal() {
        val pg = postgres ?: return
        val current = state ?: return

        val hba = File(dataDir, "pg_hba.conf")
        // Nothing to do when the file is missing or already sealed.
        if (!hba.exists()) return
        // The marker makes [seal] idempotent. Changing its text makes every existing cluster get
        // its pg_hba.conf rewritten on the next start.
        if (hba.readText().startsWith(SEAL_MARKER)) return

        pg.postgresDatabase.connection.use { c ->
            // The superuser gets its password before connections have to present one.
            c.createStatement().use {
                it.executeUpdate("ALTER ROLE ${quote(ADMIN_USER)} PASSWORD '${current.superuserPassword.replace("'", "''")}'")
            }
            // Password authentication for local and loopback connections alike.
            hba.writeText(
                """|$SEAL_MARKER
                   |# Sockets are disabled at startup; this authenticates anyway so re-enabling them by hand does
                   |# not hand the vault to every account on the host.
                   |local   all   all                  scram-sha-256
                   |# Over TCP, authenticate.
                   |host    all   all   127.0.0.1/32   scram-sha-256
                   |host    all   all   ::1/128        scram-sha-256
                   |""".trimMargin()
            )
            // The reload applies the new pg_hba.conf to new connections without a restart. This
            // connection, already open, stays usable.
            c.createStatement().use { st -> st.executeQuery("SELECT pg_reload_conf()").close() }
        }

        log.info("sealed the embedded cluster: TCP connections now require authentication")
    }

    /** Stops the cluster, if one is running; a failure to stop is only logged. */
    fun stop() {
        val pg = postgres ?: return
        // This is cleared before closing, so a second call, or a call after close threw, does
        // nothing.
        postgres = null
        try {
            pg.close()
        } catch (throwable: Throwable) {
            log.warn("could not stop the embedded cluster: {}", throwable.message)
        }
    }

    /**
     * Writes a logical dump of the managed database to [dumpDir], from which a later build with
     * another PostgreSQL major version rebuilds the cluster.
     */
    @Throws(SQLException::class)
    fun exportDump() {
        val pg = state ?: return
        DriverManager.getConnection(jdbcUrl(pg), pg.role, pg.password).use {
            // The dump records the major version it was written by.
            ClusterDump.dump(it, dumpDir, BUNDLED_PG_MAJOR)
        }
    }

    /**
     * A connection to the managed database as its own role, or null while no cluster is known.
     *
     * @throws SQLException when the cluster cannot be reached or rejects the stored credentials.
     */
    @Throws(SQLException::class)
    fun openConnection(): Connection? {
        val pg = state ?: return null
        return DriverManager.getConnection(jdbcUrl(pg), pg.role, pg.password)
    }

    /**
     * A connection to the managed database as the superuser, or null while no cluster is known.
     *
     * @throws SQLException when the cluster is not reachable.
     */
    @Throws(SQLException::class)
    fun openAdminConnection(): Connection? {
        val pg = state ?: return null
        return DriverManager.getConnection(
            "jdbc:postgresql://127.0.0.1:${pg.port}/${pg.database}",
            ADMIN_USER,
            pg.superuserPassword
        )
    }

    @Throws(IOException::class, SQLException::class)
    private fun upgrade(foundVersion: Int, newState: State) : ClusterConnection {
        // Check for the dump before touching anything, so that without one the data stays where it
        // was and the message names the way out.
        check(ClusterDump.readManifest(dumpDir) != null) {
            "This Burrow's database was written by PostgreSQL $foundVersion and this build " +
                "ships $BUNDLED_PG_MAJOR, but there is no dump in ${dumpDir.absolutePath} to " +
                "rebuild it from. Start the previous version once so it can shut down cleanly, " +
                "then update again."
        }

        log.info("upgrading the embedded cluster from PostgreSQL {} to {}", foundVersion, BUNDLED_PG_MAJOR)

        val retired = File(dbDir, "pgdata.pg$foundVersion")
        // Any cluster already moved aside for the same version is discarded, so the move below
        // always has a free target.
        retired.deleteRecursively()
        // The target lies in the same parent directory as the data, so the atomic move stays on
        // one filesystem. If the move throws, nothing has been started yet.
        Files.move(
            dataDir.toPath(),
            retired.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
        )

        // [state] is set before the server starts, so [openConnection] and [exportDump] use the
        // new credentials.
        state = newState
        postgres = startPostgres(newState)

        // A new cluster has only its maintenance database, so the role and the managed database
        // are created here. The rows are restored later, by [finishStartup].
        postgres!!.postgresDatabase.connection.use { c ->
            c.createStatement().use {
                // Single quotes in the password are doubled for the SQL literal.
                it.executeUpdate("CREATE ROLE ${quote(newState.role)} LOGIN PASSWORD '${newState.password.replace("'", "''")}'")
                it.executeUpdate("CREATE DATABASE ${quote(newState.database)} OWNER ${quote(newState.role)}")
            }
        }

        // This is set only after the role and database exist, so [finishStartup] restores into a
        // database that is already there.
        oldClusterName = retired.name

        return connectionFor(newState, admin = null)
    }

    /**
     * Rebuilds the managed database from the dump if [start] moved an old cluster aside, then seals
     * the cluster.
     */
    @Throws(IOException::class, SQLException::class)
    fun finishStartup() {
        // The restore runs before [seal], so it happens while pg_hba.conf is still the one the new
        // cluster started with.
        rebuildAfterUpgrade()
        seal()
    }

    @Throws(IOException::class, SQLException::class)
    private fun rebuildAfterUpgrade() {
        // Only set by [upgrade]; otherwise there is nothing to rebuild.
        val retired = oldClusterName ?: return
        val pg = postgres ?: return
        val pgState = state ?: return

        // This is cleared before the restore, so a restore that throws is not attempted again by
        // this instance.
        oldClusterName = null

        // The restore runs as the superuser, inside the managed database created by [upgrade].
        pg.getDatabase(ADMIN_USER, pgState.database).connection.use { c ->
            ClusterDump.restore(c, dumpDir)
        }

        log.info("rebuilt {} on PostgreSQL {}; the old cluster is kept at {}", pgState.database, BUNDLED_PG_MAJOR, retired)
    }

    /** The major version the cluster's data was written for, or null if it has never been initialised. */
    private fun readServerVersion(): Int? {
        val versionFile = File(dataDir, "PG_VERSION")
        if (!versionFile.isFile) return null

        // PG_VERSION holds just the major version, such as "16". For a "9.6" layout the part
        // before the dot gives 9. Unreadable content gives null, which start treats as a directory
        // never initialised.
        return versionFile.readText().trim().substringBefore('.').toIntOrNull()
    }

    // ---------------------------------------------------------------------------------------------

    /** How to reach the managed database. */
    data class ClusterConnection(
        val jdbcUrl: String,
        val user: String,
        val password: String,
        /** Non-null only on the first ever start, before the database and role exist at all. */
        val admin: DatabaseBootstrap.Admin?,
    ) {
        override fun toString(): String =
            "Connection(jdbcUrl=$jdbcUrl, user=$user, password=$password, admin=$admin)"
    }

    /**
     * This is the content of cluster.json. The field names are the file format.
     */
    @Serializable
    private data class State(
        val port: Int,
        val role: String,
        val password: String,
        val database: String,
        val superuserPassword: String,
    )

    private companion object {
        // The PostgreSQL major version of the bundled binaries.
        const val BUNDLED_PG_MAJOR = 16

        // First line of a pg_hba.conf written by [seal].
        const val SEAL_MARKER = "# sealed by ratel-burrow (2)"

        // The cluster's superuser.
        const val ADMIN_USER = "postgres"
        const val DEFAULT_ROLE = "burrow"
        const val DEFAULT_DATABASE = "burrow"

        const val TIMEOUT_SECONDS = 10L

        /**
         * Settings the started cluster must report; it is refused if it carries any other value.
         */
        private val SERVER_SETTINGS = listOf(
            "fsync" to "on", // off, the cluster loses committed work on a crash
            "synchronous_commit" to "on", // a commit survives an os crash
            "full_page_writes" to "on", // a crash cannot tear a page
            "unix_socket_directories" to "", // no Unix socket
        )

        private val JSON = Json {
            prettyPrint = true
        }
    }

    /**
     * This is always loopback, matching listen_addresses.
     */
    private fun jdbcUrl(state: State): String = "jdbc:postgresql://127.0.0.1:${state.port}/${state.database}"

    private fun connectionFor(state: State, admin: DatabaseBootstrap.Admin?) = ClusterConnection(
        jdbcUrl = jdbcUrl(state),
        user = state.role,
        password = state.password,
        admin = admin,
    )

    private fun canConnect(state: State): Boolean = try {
        // Any failure, including rejected credentials, counts as no server answering.
        DriverManager.getConnection(jdbcUrl(state), state.role, state.password).use { true }
    } catch (_: Throwable) {
        false
    }

    private fun readState(): State? {
        if (!stateFile.isFile) return null
        return try {
            // A state file that cannot be parsed is treated as absent. Renaming a [State] field
            // therefore leads to new credentials and a new port.
            JSON.decodeFromString<State>(stateFile.readText())
        } catch (_: Throwable) {
            null
        }
    }

    @Throws(IOException::class)
    private fun writeStateFile(state: State) {
        stateFile.writeText(JSON.encodeToString(State.serializer(), state))
        // Readable and writable only by the owner: the passwords are in it.
        stateFile.setReadable(false, false)
        stateFile.setReadable(true, true)
        stateFile.setWritable(false, false)
        stateFile.setWritable(true, true)
    }

    @Throws(IOException::class)
    private fun freePort(): Int =
        ServerSocket(0).use { it.localPort }

    private fun generatePassword(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })

    private fun quote(identifier: String): String = "\"$identifier\""
}
