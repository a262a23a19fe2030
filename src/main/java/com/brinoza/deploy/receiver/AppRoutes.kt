/*
 * Installs Ktor routes that report and update the deployed version of each configured application.
 * One file-backed nonce store and one BundleDeployer per configured app are built once, and every
 * request shares them. Both routes authenticate first, then look up the deployer by the `{app}`
 * path parameter. The apply route reads a size-capped body, checks that it matches the hash in the
 * signed request, and only then applies the bundle, turning each kind of exception into an HTTP
 * status.
 */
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
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.response.respond
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.io.File

private val LOG = LoggerFactory.getLogger("com.brinoza.deploy.receiver.app")

/**
 * Install the per-application status and apply routes under `/v1/app/{app}` onto [application].
 *
 * Every route authenticates the request against the configured secret and a file-backed nonce store.
 */
fun install(application: Application, config: AppReceiverConfig) {
    // Both routes share this store, so its replay state covers status and apply requests alike,
    // and its entries expire after the signer's nonce TTL.
    val nonceStore = FileNonceStore(
        file = File(config.dataDir, "app-deploy-nonces"),
        ttlMillis = RequestSigner.NONCE_TTL_MILLIS,
    )
    // Keyed by app name. If two configured apps share a name, `associate` keeps the last one. Each
    // deployer keeps its version file in the data directory.
    val apps = config.apps.associate { app ->
        app.name to BundleDeployer(
            appName = app.name,
            targetDir = app.directory,
            versionFile = File(config.dataDir, "app-${app.name}.version"),
            serviceUnit = app.unit,
            healthUrl = app.healthUrl,
        )
    }

    application.routing {
        route("/v1/app/{app}") {

            get("/status") {
                // When authentication fails, the handler returns without sending any response of
                // its own.
                if (!isValid(config.hmacSecret, nonceStore)) return@get
                val name = call.parameters["app"].orEmpty()
                val app = apps[name] ?: run {
                    call.respond(HttpStatusCode.NotFound, DeployError("This host does not run '$name'"))
                    return@get
                }
                call.respond(HttpStatusCode.OK, DeployStatus(service = name, runningVersion = app.readVersion()))
            }

            post("/apply") {
                // Authentication runs before the app lookup, so only signed callers learn which
                // apps this host runs.
                val auth: DeployApplyAuth = authenticate(config.hmacSecret, nonceStore) ?: return@post
                val name = call.parameters["app"].orEmpty()
                val app = apps[name] ?: run {
                    call.respond(HttpStatusCode.NotFound, DeployError("This host does not run '$name'"))
                    return@post
                }
                // The body is read only after auth and lookup succeed, and is capped at
                // maxBundleBytes. A null result ends the handler.
                val bytes = readBody(config.maxBundleBytes) ?: return@post
                // This ties the uploaded bytes to the signed request: changing any byte changes
                // the hex digest and gives a 400.
                if (RequestSigner.sha256Hex(bytes) != auth.bodyHashHex) {
                    call.respond(HttpStatusCode.BadRequest, DeployError("Body hash mismatch"))
                    return@post
                }
                // The two specific exception types are caught before `Exception`, giving 400 for a
                // bad bundle, 500 with the exception's own message, or 500 with a fixed message.
                try {
                    // Applying the bundle blocks, so it runs on the IO dispatcher.
                    withContext(Dispatchers.IO) { app.applyBundle(bytes, auth.version) }
                } catch (e: IllegalArgumentException) {
                    // An invalid bundle is the caller's fault.
                    call.respond(HttpStatusCode.BadRequest, DeployError(e.message ?: "Invalid bundle"))
                    return@post
                } catch (e: IllegalStateException) {
                    // A failed deploy reports its own message.
                    LOG.error("Applying {} failed: {}", name, e.message)
                    call.respond(
                        HttpStatusCode.InternalServerError,
                        DeployError(e.message ?: "Could not apply the bundle"),
                    )
                    return@post
                } catch (e: Exception) {
                    LOG.error("Applying {} failed: {}", name, e.message, e)
                    call.respond(HttpStatusCode.InternalServerError, DeployError("Could not apply the bundle"))
                    return@post
                }
                LOG.warn("Deployed {} version {}", name, auth.version)
                call.respond(HttpStatusCode.OK, ApplyAck(message = "Running version ${auth.version}", version = auth.version))
            }
        }
    }
}
