/*
 * Maps HTTP requests under /v1/projects onto the vault's project, environment, secret and
 * machine-grant services, and turns each result into a status code and a JSON view. Each handler
 * runs the same sequence. It resolves the principal on the SECRET surface, then reads path
 * parameters and then the body. It calls one service with the caller as audit actor and the
 * resolved client address, and maps every case of the returned sealed result. The listing handlers
 * join count maps keyed by project or environment id. setMachineCategories writes the grant and
 * its audit record itself, inside one Exposed transaction.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.machines.http.fingerprint
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.model.Environment
import com.brinoza.burrow.secrets.model.Stage
import com.brinoza.burrow.secrets.vault.EnvironmentCreator
import com.brinoza.burrow.secrets.vault.EnvironmentDeleter
import com.brinoza.burrow.secrets.vault.EnvironmentRenamer.EnvironmentRenameResult
import com.brinoza.burrow.secrets.vault.ProjectCreator
import com.brinoza.burrow.secrets.vault.ProjectRemover
import com.brinoza.burrow.secrets.vault.ProjectRenamer.ProjectRenameResult
import com.brinoza.burrow.secrets.vault.ProjectReorderer.ProjectReorderResult
import com.brinoza.burrow.secrets.vault.SecretLister
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.UUID
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * The project routes: projects and their environments, the secret list of an environment, and the
 * machines granted access to a project. Every handler checks its capability before it reads any
 * parameter or body.
 */
object ProjectRoutes {
    /**
     * Each lambda passes its RoutingContext (`this`) on to a private handler. The verbs follow one
     * pattern: reads need READ, both deletes need DELETE, and every other change needs WRITE, all
     * on the SECRET surface.
     */
    fun register(route: Route, services: AppServices) {
        route.route("/v1/projects") {
            get { listProjects(this, services) }
            post { createProject(this, services) }
            // "/order" is a literal segment registered only for PUT, and no other PUT route sits
            // one segment below the prefix, so it does not clash with the {slug} routes.
            put("/order") { reorderProjects(this, services) }
            post("/{slug}/rename") { renameProject(this, services) }
            delete("/{slug}") { deleteProject(this, services) }
            get("/{slug}/environments") { listEnvironments(this, services) }
            post("/{slug}/environments") { createEnvironment(this, services) }
            post("/{slug}/environments/{env}/rename") { renameEnvironment(this, services) }
            delete("/{slug}/environments/{env}") { deleteEnvironment(this, services) }
            get("/{slug}/environments/{env}/secrets") { listSecrets(this, services) }
            get("/{slug}/machines") { listMachines(this, services) }
            put("/{slug}/machines/{id}/categories") { setMachineCategories(this, services) }
        }
    }

    /**
     * Builds one view per project from the project rows plus three count maps keyed by project id.
     * A project missing from a map gets 0, so a project without secrets shows secretCount 0 rather
     * than failing.
     */
    private suspend fun listProjects(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.READ) ?: return
        val projects = services.projectRepository.findAll()
        val environments = services.environmentRepository.countByProject()
        val secrets = services.secretRepository.countByProject()
        val machines = services.accessPolicy.countMachinesPerProject()
        // One resolver for the whole list, so the author labels cost one lookup.
        val resolve = services.expiringLookupCache.resolverFor(projects.map { it.createdById })
        // Project order is whatever findAll returns; this handler does not sort.
        val views = projects.map {
            ProjectView(
                slug = it.slug,
                environmentCount = environments[it.id] ?: 0,
                secretCount = secrets[it.id] ?: 0,
                machineCount = machines[it.id] ?: 0,
                createdBy = resolve(it.createdById, it.createdBy),
                createdAt = it.createdAt,
            )
        }
        call.respond(HttpStatusCode.OK, ProjectListView(views))
    }

    /**
     * The raw name goes to the creator, which does its own checks; an Invalid result's reason is
     * sent to the client as the error text unchanged.
     */
    private suspend fun createProject(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.WRITE) ?: return
        // runCatching turns any decoding failure (malformed JSON, a missing field, a wrong type)
        // into null, and so into a 400. `return call.respond(...)` works because respond returns
        // Unit, as this function does.
        val body = runCatching { call.receive<CreateProjectRequest>() }.getOrNull()
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
        // On Created, createdBy is the stored label as returned, not passed through the expiring
        // lookup cache as listProjects does.
        when (val result = services.projectCreator.createProject(
            body.name,
            principal.toAuditActor(),
            ClientAddressResolver.resolveClientAddress(call),
        )) {
            // A new project holds only its default environments.
            is ProjectCreator.CreateResult.Created -> call.respond(
                HttpStatusCode.Created,
                ProjectView(
                    result.project.slug, ProjectCreator.environments.size, 0, 0,
                    result.project.createdBy, result.project.createdAt,
                ),
            )
            // A taken slug answers 409 Conflict, kept apart from Invalid's 400 so a client can
            // tell a duplicate from a bad name.
            ProjectCreator.CreateResult.SlugTaken ->
                call.respond(HttpStatusCode.Conflict, ApiError("A project with that name already exists."))
            is ProjectCreator.CreateResult.Invalid -> call.respond(HttpStatusCode.BadRequest, ApiError(result.reason))
        }
    }

    /**
     * The whole order list goes to the reorderer in one call, and the reorderer alone decides
     * whether it is valid. Success returns 204 with no body.
     */
    private suspend fun reorderProjects(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.WRITE) ?: return
        val body = runCatching { call.receive<ReorderProjectsRequest>() }.getOrNull()
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
        when (val result = services.projectReorderer.reorderProjects(
            body.order,
            principal.toAuditActor(),
            ClientAddressResolver.resolveClientAddress(call),
        )) {
            ProjectReorderResult.Reordered -> call.respond(HttpStatusCode.NoContent)
            is ProjectReorderResult.Invalid -> call.respond(HttpStatusCode.BadRequest, ApiError(result.reason))
        }
    }

    /**
     * The slug is read before the body, so a request lacking both answers "Missing project". The
     * slug is passed as sent; any normalising is up to the renamer.
     */
    private suspend fun renameProject(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.WRITE) ?: return
        val slug = call.parameters["slug"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        val body = runCatching { call.receive<RenameRequest>() }.getOrNull()
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
        // Renamed carries the new slug, which the client needs because the old /{slug} path no
        // longer names the project.
        when (val result = services.projectRenamer.rename(
            slug,
            body.name,
            principal.toAuditActor(),
            ClientAddressResolver.resolveClientAddress(call),
        )) {
            is ProjectRenameResult.Renamed -> call.respond(HttpStatusCode.OK, RenamedView(result.slug))
            ProjectRenameResult.NotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
            ProjectRenameResult.SlugTaken ->
                call.respond(HttpStatusCode.Conflict, ApiError("A project with that name already exists."))
            is ProjectRenameResult.Invalid -> call.respond(HttpStatusCode.BadRequest, ApiError(result.reason))
        }
    }

    /**
     * Takes no body; the slug is passed raw to the remover, whose two outcomes map to 204 and 404.
     */
    private suspend fun deleteProject(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.DELETE) ?: return
        val slug = call.parameters["slug"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        when (services.projectRemover.remove(slug, principal.toAuditActor(), ClientAddressResolver.resolveClientAddress(call))) {
            ProjectRemover.RemoveResult.Deleted -> call.respond(HttpStatusCode.NoContent)
            ProjectRemover.RemoveResult.NotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
        }
    }

    /**
     * Unlike the mutating handlers, this one looks the project up itself. It first trims and
     * lowercases the slug, so " Billing " finds "billing".
     */
    private suspend fun listEnvironments(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.READ) ?: return
        val slug = call.parameters["slug"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        val project = services.projectRepository.findBySlug(slug.trim().lowercase())
            ?: return call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
        // Secret counts are keyed by environment id, and machine counts by category name.
        val environments = services.environmentRepository.findByProject(project.id)
        val secrets = services.secretRepository.countByEnvironment(project.id)
        // Machine grants are per category, so every environment of a category shows the same count.
        val machines = services.accessPolicy.countMachinesPerCategory(project.id)
        // Maps each environment's id to its slug so that a child's parentId can be shown as the
        // parent's slug. For example, an environment whose parentId is production's id is shown
        // with parent "production". A parentId that is null or not among this project's
        // environments gives a null parent.
        val slugs = environments.associate { it.id to it.slug }
        val views = environments.map { it.toView(slugs[it.parentId], secrets[it.id] ?: 0, machines[it.category.lowerName] ?: 0) }
        call.respond(HttpStatusCode.OK, EnvironmentListView(views))
    }

    /**
     * Reads both the slug and the body before calling the creator, which reports a missing project
     * itself as ProjectNotFound.
     */
    private suspend fun createEnvironment(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.WRITE) ?: return
        val slug = call.parameters["slug"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        val body = runCatching { call.receive<CreateEnvironmentRequest>() }.getOrNull()
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
        when (val result = services.environmentCreator.createEnvironment(
            slug,
            body.name,
            body.category,
            principal.toAuditActor(),
            ClientAddressResolver.resolveClientAddress(call),
        )) {
            is EnvironmentCreator.CreateResult.Created -> {
                // The counts are fetched again after creation because a new environment shows the
                // machines already granted to its category. That count can be non-zero, while the
                // parent is null and the secret count is 0.
                val machines = services.accessPolicy.countMachinesPerCategory(result.environment.projectId)
                val environment = result.environment
                call.respond(HttpStatusCode.Created, environment.toView(null, 0, machines[environment.category.lowerName] ?: 0))
            }
            // A missing project answers 404, and a duplicate environment name answers 409.
            EnvironmentCreator.CreateResult.ProjectNotFound ->
                call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
            EnvironmentCreator.CreateResult.SlugTaken ->
                call.respond(HttpStatusCode.Conflict, ApiError("An environment with that name already exists in this project."))
            is EnvironmentCreator.CreateResult.Invalid -> call.respond(HttpStatusCode.BadRequest, ApiError(result.reason))
        }
    }

    /**
     * Both path parameters are checked in order (project, then environment) before the body is
     * decoded.
     */
    private suspend fun renameEnvironment(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.WRITE) ?: return
        val slug = call.parameters["slug"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        val env = call.parameters["env"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing environment"))
        val body = runCatching { call.receive<RenameRequest>() }.getOrNull()
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
        when (val result = services.environmentRenamer.rename(
            slug,
            env,
            body.name,
            principal.toAuditActor(),
            ClientAddressResolver.resolveClientAddress(call),
        )) {
            is EnvironmentRenameResult.Renamed -> call.respond(HttpStatusCode.OK, RenamedView(result.slug))
            EnvironmentRenameResult.ProjectNotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
            EnvironmentRenameResult.EnvironmentNotFound ->
                call.respond(HttpStatusCode.NotFound, ApiError("No such environment"))
            // Protected and SlugTaken both answer 409 but with different messages, so a client can
            // tell them apart by the text.
            EnvironmentRenameResult.Protected ->
                call.respond(HttpStatusCode.Conflict, ApiError("A default environment can't be renamed."))
            EnvironmentRenameResult.SlugTaken ->
                call.respond(HttpStatusCode.Conflict, ApiError("An environment with that name already exists in this project."))
            is EnvironmentRenameResult.Invalid -> call.respond(HttpStatusCode.BadRequest, ApiError(result.reason))
        }
    }

    /**
     * No body is read; the project and environment segments are passed to the deleter as sent.
     */
    private suspend fun deleteEnvironment(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.DELETE) ?: return
        val slug = call.parameters["slug"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        val env = call.parameters["env"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing environment"))
        // EnvironmentDeleter answers NotFound for a missing project and a missing environment alike.
        when (services.environmentDeleter.delete(slug, env, principal.toAuditActor(), ClientAddressResolver.resolveClientAddress(call))) {
            EnvironmentDeleter.DeleteResult.Deleted -> call.respond(HttpStatusCode.NoContent)
            EnvironmentDeleter.DeleteResult.NotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such environment"))
            // A default environment is refused with 409 rather than 404, because it exists but may
            // not be removed.
            EnvironmentDeleter.DeleteResult.Protected ->
                call.respond(HttpStatusCode.Conflict, ApiError("A default environment can't be deleted."))
        }
    }

    /**
     * The only read handler that hands the caller and client address to its service, which answers
     * missing project and missing environment as separate 404s.
     */
    private suspend fun listSecrets(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.READ) ?: return
        val slug = call.parameters["slug"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        val env = call.parameters["env"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing environment"))
        when (val result = services.secretLister.listSecrets(
            slug,
            env,
            principal.toAuditActor(),
            ClientAddressResolver.resolveClientAddress(call),
        )) {
            is SecretLister.ListResult.Listed -> {
                // Built once over every secret's updatedById, so resolving all the editor labels
                // shares a single lookup. Each label falls back to the stored updatedBy.
                val resolve = services.expiringLookupCache.resolverFor(result.secrets.map { it.updatedById })
                call.respond(
                    HttpStatusCode.OK,
                    result.secrets.map {
                        // Sent as a bare JSON array of SecretView, not wrapped in a list view like
                        // the other listings.
                        SecretView(it.name, it.kind, it.type, it.fieldCount, it.version, resolve(it.updatedById, it.updatedBy), it.updatedAt)
                    },
                )
            }
            SecretLister.ListResult.ProjectNotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
            SecretLister.ListResult.EnvironmentNotFound ->
                call.respond(HttpStatusCode.NotFound, ApiError("No such environment"))
        }
    }

    /**
     * Trims and lowercases the slug like listEnvironments before looking up the project.
     */
    private suspend fun listMachines(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.READ) ?: return
        val slug = call.parameters["slug"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        val project = services.projectRepository.findBySlug(slug.trim().lowercase())
            ?: return call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
        // The project's machines are those holding a grant in it; total counts every machine.
        val grants = services.accessPolicy.getCategoriesByMachine(project.id)
        // Every machine is loaded and then filtered in memory against the grant map. With 5
        // machines of which 2 hold grants, the response carries 2 views and a total of 5.
        val machines = services.machineRepository.findAll()
        // getValue cannot miss here, because the filter keeps only machines whose id is a key of
        // grants. Categories are sorted by lower-case name so their order is stable.
        val views = machines.filter { it.id in grants }.map { machine ->
            ProjectMachineView(
                id = machine.id.toString(),
                name = machine.name,
                fingerprint = fingerprint(machine.publicKey),
                kind = machine.kind,
                approved = machine.isApproved,
                categories = grants.getValue(machine.id).map { it.lowerName }.sorted(),
            )
        }
        call.respond(HttpStatusCode.OK, ProjectMachineListView(views, machines.size))
    }

    /**
     * Every 400 check (slug, id, body, category names) runs before any lookup. Only after those
     * pass does it look up the project and then the machine, each answering 404 when missing.
     */
    private suspend fun setMachineCategories(ctx: RoutingContext, services: AppServices) {
        val call = ctx.call
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.WRITE) ?: return
        val slug = call.parameters["slug"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        // A missing id makes UUID.fromString receive null and throw, and a malformed one throws as
        // well; runCatching turns both into 400.
        val machineId = runCatching { UUID.fromString(call.parameters["id"]) }.getOrNull()
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid id"))
        val body = runCatching { call.receive<SetMachineCategoriesRequest>() }.getOrNull()
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
        // map is inline, so the `return` inside the lambda leaves the whole handler: the first
        // unknown name aborts the request with nothing written. toSet collapses duplicates, and an
        // empty list gives an empty set, which is passed on as is.
        val categories = body.categories.map { Stage.parse(it) ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Unknown category.")) }.toSet()
        val project = services.projectRepository.findBySlug(slug.trim().lowercase())
            ?: return call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
        val machine = services.machineRepository.findById(machineId)
            ?: return call.respond(HttpStatusCode.NotFound, ApiError("No such machine"))
        // Setting the categories and recording the audit event share one transaction. If the audit
        // write throws, the grant change is rolled back with it, and the exception propagates
        // instead of the 204.
        transaction {
            services.accessPolicy.setCategories(machine.id, project.id, categories)
            services.auditLog.record(
                principal.toAuditActor(),
                AuditEvent.GrantMachineAccess(machine.id.toString(), machine.name, project.slug, categories.map { it.lowerName }.sorted()),
                ip = ClientAddressResolver.resolveClientAddress(call),
            )
        }
        // Answers 204 with no body; the client must call listMachines again to see the stored
        // grants.
        call.respond(HttpStatusCode.NoContent)
    }

    /**
     * Turns an environment into its view. The caller supplies the parent slug and both counts, and
     * the category is rendered by its lower-case name, the same key the machine-count maps use.
     */
    private fun Environment.toView(parent: String?, secretCount: Int, machineCount: Int) =
        EnvironmentView(slug, name, isDefault, parent, category.lowerName, secretCount, machineCount)
}
