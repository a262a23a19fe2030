/*
 * Serves signed deploy requests for the sites configured on this host: a status read of the
 * deployed version and an apply that installs an uploaded bundle. Each site gets one SiteDeployer,
 * built once at startup and looked up by the `{site}` path segment. Both routes and all sites
 * share one nonce store. Every request is authenticated before its site is resolved.
 */
package com.brinoza.deploy.receiver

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
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import org.slf4j.LoggerFactory
import java.io.File

private val log = LoggerFactory.getLogger("com.brinoza.deploy.receiver.site")

/**
 * Installs the signed status and apply routes under `/v1/site/{site}` for every site this host
 * serves. A request names the site in its path.
 */
fun Application.installSiteRoutes(config: SiteReceiverConfig) {
    // The store file sits in the data directory, with the TTL taken from RequestSigner.
    val nonces = FileNonceStore(File(config.dataDir, "site-deploy-nonces"), RequestSigner.NONCE_TTL_MILLIS)
    // With duplicate site names, associate keeps the last entry. A site "blog" gets the version
    // file "site-blog.version".
    val sites = config.sites.associate {
        it.name to SiteDeployer(
            siteName = it.name,
            bundleDir = it.directory,
            versionFile = File(config.dataDir, "site-${it.name}.version"),
        )
    }

    routing {
        route("/v1/site/{site}") {
            get("/status") {
                // On false the handler returns without responding itself.
                if (!isValid(config.hmacSecret, nonces)) return@get
                val site = call.parameters["site"].orEmpty()
                val deployer = sites[site]
                if (deployer == null) {
                    call.respond(HttpStatusCode.NotFound, DeployError("This host does not serve '$site'"))
                    return@get
                }
                call.respond(HttpStatusCode.OK, DeployStatus(site, deployer.readVersion()))
            }

            post("/apply") {
                val signed = authenticate(config.hmacSecret, nonces) ?: return@post
                val site = call.parameters["site"].orEmpty()
                val deployer = sites[site]
                if (deployer == null) {
                    call.respond(HttpStatusCode.NotFound, DeployError("This host does not serve '$site'"))
                    return@post
                }
                // The body is read only after auth and site lookup succeed, and is capped at
                // maxBundleBytes. On null the handler stops.
                val body = readBody(config.maxBundleBytes) ?: return@post
                // The signature covers only the body's hash, so this check binds the uploaded
                // bytes to the signed request.
                if (RequestSigner.sha256Hex(body) != signed.bodyHashHex) {
                    call.respond(HttpStatusCode.BadRequest, DeployError("Body hash mismatch"))
                    return@post
                }
                try {
                    // The deployer is not thread-safe, so two applies of one site take turns.
                    synchronized(deployer) { deployer.deploy(body, signed.version) }
                } catch (e: IllegalArgumentException) {
                    // This catch must come before the Exception catch, or bad bundles would get a
                    // 500.
                    call.respond(HttpStatusCode.BadRequest, DeployError(e.message ?: "Invalid bundle"))
                    return@post
                } catch (e: Exception) {
                    // Other failures show callers only a generic message; the detail goes to the
                    // log.
                    log.error("Applying {} failed: {}", site, e.message, e)
                    call.respond(HttpStatusCode.InternalServerError, DeployError("Could not apply the bundle"))
                    return@post
                }
                log.warn("Deployed {} version {}", site, signed.version)
                call.respond(HttpStatusCode.OK, ApplyAck("Serving version ${signed.version}", signed.version))
            }
        }
    }
}
