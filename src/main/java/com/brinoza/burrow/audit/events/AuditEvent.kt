package com.brinoza.burrow.audit.events

/**
 * Every distinct audited action the server emits.
 *
 * Encoded as a sealed hierarchy so the compiler guarantees exhaustive matching: each event
 * knows its own [action] string, the [target] it refers to, and the [details] to attach.
 *
 * [action] is pinned as a stable string rather than derived from the Kotlin type name.
 */
sealed interface AuditEvent {
    /** Stable action string. */
    val action: String

    /** Default severity for this event family. */
    val severity: AuditSeverity

    /** What was acted upon. */
    val target: AuditTarget

    /** Extra details; empty unless an event supplies its own. */
    val details: Map<String, String>
        get() = emptyMap()

    data class CreateProject(
        val slug: String,
    ) : AuditEvent {
        override val action = "project.create"
        override val severity = AuditSeverity.NOTICE
        override val target = AuditTarget(type = "project", null, name = slug)
        // This is a fixed string that does not depend on slug.
        override val details = mapOf("environments" to "dev, staging, prod")
    }

    data class RenameProject(
        val oldSlug: String,
        val newSlug: String,
    ) : AuditEvent {
        override val action = "project.rename"
        override val severity = AuditSeverity.NOTICE
        /**
         * The target names the project by its new slug; oldSlug is kept only on the event itself.
         */
        override val target = AuditTarget(type = "project", null, name = newSlug)
    }

    data class DeleteProject(
        val slug: String,
    ) : AuditEvent {
        override val action = "project.delete"
        /**
         * Deletes log at WARNING, one step above the NOTICE used for creates and renames.
         */
        override val severity = AuditSeverity.WARNING
        override val target = AuditTarget(type = "project", null, name = slug)
    }

    data class ReorderProjects(
        val order: List<String>,
    ) : AuditEvent {
        override val action = "project.reorder"
        override val severity = AuditSeverity.INFO
        override val target = AuditTarget(type = "project", null, name = "order")
        /**
         * Recomputed on every read from order, so ["api","web"] gives "api,web" and an empty list
         * gives "".
         */
        override val details: Map<String, String>
            get() = mapOf("order" to order.joinToString(","))
    }

    data class CreateEnvironment(
        val projectSlug: String,
        val envSlug: String,
        val category: String,
    ) : AuditEvent {
        override val action = "environment.create"
        override val severity = AuditSeverity.NOTICE
        /**
         * The name is "project/env", for example "api/staging", because environment slugs are
         * scoped to their project.
         */
        override val target = AuditTarget(type = "environment", null, name = "$projectSlug/$envSlug")
        override val details = mapOf("category" to category)
    }

    data class RenameEnvironment(
        val projectSlug: String,
        val oldSlug: String,
        val newSlug: String,
    ) : AuditEvent {
        override val action = "environment.rename"
        override val severity = AuditSeverity.NOTICE
        override val target = AuditTarget(type = "environment", null, name = "$projectSlug/$newSlug")
    }

    data class DeleteEnvironment(
        val projectSlug: String,
        val envSlug: String,
    ) : AuditEvent {
        override val action = "environment.delete"
        override val severity = AuditSeverity.WARNING
        override val target = AuditTarget(type = "environment", null, name = "$projectSlug/$envSlug")
    }

    data class WriteSecret(
        val projectSlug: String,
        val envSlug: String,
        val name: String,
        val version: Int,
    ) : AuditEvent {
        override val action = "secret.write"
        override val severity = AuditSeverity.NOTICE
        /**
         * The path joins all three parts, so ("api", "prod", "DB_URL") becomes "api/prod/DB_URL";
         * the event carries no secret value.
         */
        override val target = AuditTarget(type = "secret", null, name = "$projectSlug/$envSlug/$name")
        /**
         * The version is stored as text, so 3 becomes "3", because details holds only strings.
         */
        override val details = mapOf("version" to version.toString())
    }

}
