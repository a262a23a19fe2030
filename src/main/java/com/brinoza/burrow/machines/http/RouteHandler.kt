package com.brinoza.burrow.machines.http

import io.ktor.server.routing.RoutingContext

/** A route body as an object, so `post("/path", Handler(services))` mounts it. */
fun interface RouteHandler : suspend (RoutingContext) -> Unit
