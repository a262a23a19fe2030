package com.brinoza.deploy.receiver

import com.brinoza.deploy.signing.DeployApplyAuth
import com.brinoza.deploy.signing.FileNonceStore
import com.brinoza.deploy.signing.RequestSigner
import com.brinoza.deploy.signing.authenticate
import com.brinoza.deploy.signing.isValid
import com.brinoza.deploy.signing.readBody
import com.brinoza.deploy.wire.ApplyAck
import com.brinoza.deploy.wire.DeployError
import com.brinoza.deploy.wire.DeployStatus
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.File
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("com.brinoza.deploy.receiver")

/** Mounts `GET /v1/deployment/status` and `POST /v1/deployment/apply` on [application]. */
fun install(application: Application, config: DeployReceiverConfig) {
    val updater = JarUpdater(
        jarPath = config.runningJarPath,
        versionFile = File(config.dataDir, "current-version").absolutePath,
        mainClass = config.expectedMainClass,
    )
    // Nonces are kept for 60 seconds.
    val nonces = FileNonceStore(File(config.dataDir, "deploy-nonces"), RequestSigner.NONCE_TTL_MILLIS)

    application.routing {
        route("/v1/deployment") {
            registerDeploymentRoutes(config, nonces, updater)
        }
    }
}

private fun Route.registerDeploymentRoutes(
    config: DeployReceiverConfig,
    nonces: FileNonceStore,
    updater: JarUpdater,
) {
    get("/status") {
        // Status uses the same secret and nonce store as apply, so a status request is
        // authenticated the same way.
        if (!isValid(config.hmacSecret, nonces)) return@get
        call.response.status(HttpStatusCode.OK)
        call.respond(DeployStatus(service = config.service, runningVersion = updater.readVersion()))
    }

    post("/apply") {
        // Authenticate before reading the body; the body read is bounded by maxJarBytes.
        val auth = authenticate(config.hmacSecret, nonces) ?: return@post
        // A null result ends the handler without sending anything more from here.
        val body = readBody(config.maxJarBytes) ?: return@post

        // Check the body against the signed hash, then validate the jar.
        if (RequestSigner.sha256Hex(body) != auth.bodyHashHex) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(DeployError("Body hash mismatch"))
            return@post
        }
        try {
            // Only IllegalArgumentException becomes a 400. Any other exception type propagates out
            // of the handler.
            updater.validateJar(body)
        } catch (e: IllegalArgumentException) {
            call.response.status(HttpStatusCode.BadRequest)
            // Falls back to a fixed text when the exception carries no message.
            call.respond(DeployError(e.message ?: "Invalid jar"))
            return@post
        }

        log.warn("Deploy accepted: applying version {} on {} and restarting", auth.version, config.service)
        call.response.status(HttpStatusCode.OK)
        // The 200 only means the body passed the hash and jar checks. The jar is applied after
        // this reply, so a failure during apply never reaches this caller.
        call.respond(ApplyAck(message = "Applying version ${auth.version}; restarting", version = auth.version))

        // Apply on a separate thread after the ack has been sent, since applying restarts the service.
        Thread { applyInBackground(updater, body, auth) }.start()
    }
}

/** Detached from the request so the ack goes out before the jar is applied. */
private fun applyInBackground(updater: JarUpdater, body: ByteArray, auth: DeployApplyAuth) {
    Thread.sleep(APPLY_AFTER_ACK_DELAY_MS)
    // This runs on its own thread after the response is sent, so any exception thrown here cannot
    // change the reply.
    updater.apply(body, auth.version)
}

/** Time for Ktor to flush the ack to the socket before the jar is swapped. */
private const val APPLY_AFTER_ACK_DELAY_MS = 1_000L
