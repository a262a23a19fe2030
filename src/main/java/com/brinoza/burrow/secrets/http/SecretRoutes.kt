/*
 * Mounts the secret HTTP endpoints under one project path, with one handler per endpoint built
 * from the shared services. Each handler is created once here and reused for every request.
 * Environment-scoped operations nest under the environment's secrets path. Rename and field
 * listing sit directly under the project's secrets.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.platform.AppServices
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

/**
 * The secret routes of a project: values, versions, history, revert, rename, order and removal.
 * Each path mounts one handler of this package.
 */
object SecretRoutes {
    /**
     * All handlers are built before any route is mounted, and each closure captures one instance
     * that serves every request to its path.
     */
    fun register(route: Route, services: AppServices) {
        val read = SecretReadRoute(services)
        val readVersion = SecretVersionHandler(services)
        val history = SecretHistoryHandler(services)
        val set = SetSecretRouteHandler(services)
        val createStructured = CreateStructuredSecretHandler(services)
        val setField = SetFieldHandler(services)
        val revert = RevertSecretRoute(services)
        val remove = SecretDeleteHandler(services)
        val reorder = ReorderSecretsRoute(services)
        val rename = RenameSecretHandler(services)
        val fields = StructuredSecretFieldsHandler(services)
        route.route("/v1/projects/{slug}") {
            route("/environments/{env}/secrets") {
                post { set.handle(this) }
                post("/structured") { createStructured.handle(this) }
                // The reorder handler is called like a function, so its class defines an invoke
                // operator rather than a named method.
                put("/order") { reorder(this) }
                get("/{name}") { read.handle(this) }
                delete("/{name}") { remove.execute(this) }
                get("/{name}/versions/{version}") { readVersion.handle(this) }
                get("/{name}/history") { history.handle(this) }
                put("/{name}/fields/{field}") { setField.handle(this) }
                post("/{name}/revert") { revert.run(this) }
            }
            // These two paths carry no {env} segment, so their handlers receive only the slug and
            // name parameters.
            post("/secrets/{name}/rename") { rename.handle(this) }
            get("/secrets/{name}/fields") { fields.handle(this) }
        }
    }
}
