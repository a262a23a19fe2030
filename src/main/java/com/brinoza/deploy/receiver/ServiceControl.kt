/*
 * Runs systemctl to reset and restart a unit, and probes an HTTP URL for a 2xx status, reporting
 * each result as a boolean.
 */
package com.brinoza.deploy.receiver

import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.TimeUnit

object ServiceControl {
    fun restartUnit(unitName: String): Boolean {
        // Clear any failed state before restarting; its result is ignored
        runCommand("systemctl", "reset-failed", unitName)
        return runCommand("systemctl", "restart", unitName)
    }

    private fun runCommand(vararg command: String): Boolean {
        val process = ProcessBuilder(*command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // A command still running after 60 seconds is killed and counted as a failure.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return false
        }
        return process.exitValue() == 0
    }

    fun checkHealth(url: String): Boolean {
        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 2_000
            connection.readTimeout = 3_000
            // If connecting or reading fails or passes these timeouts, the call throws to the
            // caller instead of returning false.
            val code = connection.responseCode
            code in 200..299
        } finally {
            connection.disconnect()
        }
    }
}
