/*
 * Reads a registration body, passes its token, public key, name and the client address to the
 * enrolment service, and maps each enrolment result to an HTTP status and body. A registered
 * machine yields 200 with its id, name and expiry plus the burrow's names; token, duplicate-key,
 * validation and refusal results yield 401, 409, 400 and 403. The handler makes no principal check
 * itself; authority rests on the token handed to enroll.
 */
package com.brinoza.burrow.machines.http

import com.brinoza.burrow.machines.catalog.MachineEnrollment.EnrollResult
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Enrols a machine's public key, authorised by an enrolment token carried in the request body.
 * A body that cannot be read is answered with `400 Bad Request`.
 */
class RegisterHandler(
    private val services: AppServices,
) : RouteHandler {

    override suspend fun invoke(ctx: RoutingContext) {
        val call = ctx.call
        // runCatching turns any deserialisation failure, not only an empty body, into a 400 before
        // enrolment is attempted.
        val req = runCatching { call.receive<RegisterRequest>() }.getOrNull() ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid request"))
            return
        }

        // A missing name is sent as an empty string; each branch below sets a status and responds
        // once.
        when (
            val result = services.machineEnrollment.enroll(
                tokenRaw = req.token,
                publicKey = req.publicKey,
                name = req.name.orEmpty(),
                clientIp = ClientAddressResolver.resolveClientAddress(call),
            )
        ) {
            is EnrollResult.Registered -> {
                val m = result.machine

                call.response.status(HttpStatusCode.OK)
                // slug and burrowName come from services at response time, not from the enrolment
                // result.
                call.respond(
                    RegisteredView(
                        machineId = m.id.toString(),
                        name = m.name,
                        slug = claimedName(services),
                        burrowName = displayName(services),
                        expiresAt = m.expiresAt,
                    ),
                )
            }

            EnrollResult.InvalidToken -> {
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond(ApiError("Invalid or expired token."))
            }

            EnrollResult.DuplicateKey -> {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(ApiError("This key is already registered."))
            }

            is EnrollResult.Invalid -> {
                // Validation reasons are sent verbatim as the error message.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError(result.reason))
            }

            is EnrollResult.Refused -> {
                // The reason is wrapped in a fixed sentence, so a reason of "quota reached"
                // becomes "Enrolment refused: quota reached.".
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError("Enrolment refused: ${result.reason}."))
            }
        }
    }
}
