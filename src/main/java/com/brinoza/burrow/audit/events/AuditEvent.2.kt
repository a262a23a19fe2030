package com.brinoza.burrow.audit.events

/**
 * Sealed, so every implementation sits in this file and a `when` over AuditEvent can be exhaustive
 * without an else branch.
 */
sealed interface AuditEvent {
    /**
     * Action identifier for this event (e.g. {@code "secret.read"}).
     */
    fun getAction(): String

    /**
     * Severity of the event.
     */
    fun getSeverity(): AuditSeverity

    /**
     * Target resource metadata for the event, if any.
     */
    fun getTarget(): AuditTarget?

    /**
     * Additional details for the event.
     */
    fun getDetails(): Map<String, String>

    /**
     * Helper for constructing default metadata.
     */
    object ActionDefaults {
        // Ignores the event and always returns an empty map, so events with no extra data all
        // report no details.
        fun defaultDetails(event: AuditEvent): Map<String, String> = emptyMap()
    }

    /**
     * Emitted when a secret is read.
     */
    data class ReadSecret(
        val projectSlug: String,
        val envSlug: String,
        val name: String,
        val version: Int? = null,
        val field: String? = null,
    ) : AuditEvent {
        override fun getAction(): String = "secret.read"

        override fun getSeverity(): AuditSeverity = AuditSeverity.INFO

        /**
         * Target name joins project, environment and secret with "/", e.g. "api/prod/DB_URL".
         */
        override fun getTarget(): AuditTarget = AuditTarget("secret", name = "$projectSlug/$envSlug/$name")

        override fun getDetails(): Map<String, String> =
            buildMap {
                // Each key appears only when its value is non-null, so a read with neither version
                // nor field gives an empty map.
                version?.let { put("version", it.toString()) }
                field?.let { put("field", it) }
            }
    }

    /**
     * Emitted when the secrets of an environment are listed.
     */
    data class ListSecrets(
        val projectSlug: String,
        val envSlug: String,
    ) : AuditEvent {
        override fun getAction(): String = "secret.list"

        override fun getSeverity(): AuditSeverity = AuditSeverity.INFO

        override fun getTarget(): AuditTarget = AuditTarget("environment", name = "$projectSlug/$envSlug")

        override fun getDetails(): Map<String, String> = ActionDefaults.defaultDetails(this)
    }

    /**
     * Emitted when secrets in an environment are reordered.
     */
    data class ReorderSecrets(
        val projectSlug: String,
        val envSlug: String,
        val order: List<String>,
    ) : AuditEvent {
        override fun getAction(): String = "secret.reorder"

        override fun getSeverity(): AuditSeverity = AuditSeverity.INFO

        override fun getTarget(): AuditTarget = AuditTarget("environment", name = "$projectSlug/$envSlug")

        /**
         * Joins names in list order with no escaping, e.g. ["A","B"] gives "A,B"; an empty list
         * gives "".
         */
        override fun getDetails(): Map<String, String> = mapOf("order" to order.joinToString(","))
    }

    /**
     * Emitted when a machine client lists projects.
     */
    data object ListProjectAccess : AuditEvent {
        override fun getAction(): String = "machine.projects.list"

        override fun getSeverity(): AuditSeverity = AuditSeverity.INFO

        /**
         * Machine-level listings use the fixed kind "burrow" with a constant name instead of a
         * project or environment path.
         */
        override fun getTarget(): AuditTarget = AuditTarget("burrow", name = "projects")

        override fun getDetails(): Map<String, String> = ActionDefaults.defaultDetails(this)
    }

    /**
     * Emitted when a machine client lists secrets.
     */
    data object ListSecretAccess : AuditEvent {
        override fun getAction(): String = "machine.secrets.list"

        override fun getSeverity(): AuditSeverity = AuditSeverity.INFO

        override fun getTarget(): AuditTarget = AuditTarget("burrow", name = "secrets")

        override fun getDetails(): Map<String, String> = ActionDefaults.defaultDetails(this)
    }

    /**
     * Emitted when a secret is deleted.
     */
    data class DeleteSecret(
        val projectSlug: String,
        val envSlug: String,
        val name: String,
    ) : AuditEvent {
        override fun getAction(): String = "secret.delete"

        /**
         * Deletion is the only event here at WARNING; revert and rename are NOTICE and the rest
         * are INFO.
         */
        override fun getSeverity(): AuditSeverity = AuditSeverity.WARNING

        override fun getTarget(): AuditTarget = AuditTarget("secret", name = "$projectSlug/$envSlug/$name")

        override fun getDetails(): Map<String, String> = ActionDefaults.defaultDetails(this)
    }

    /**
     * Emitted when a user reverts a secret back to an older version.
     */
    data class RevertSecret(
        val projectSlug: String,
        val envSlug: String,
        val name: String,
        val fromVersion: Int,
        val toVersion: Int,
    ) : AuditEvent {
        override fun getAction(): String = "secret.revert"

        override fun getSeverity(): AuditSeverity = AuditSeverity.NOTICE

        override fun getTarget(): AuditTarget = AuditTarget("secret", name = "$projectSlug/$envSlug/$name")

        /**
         * Details are String to String, so versions are stored as decimal text, e.g. "3".
         */
        override fun getDetails(): Map<String, String> =
            mapOf(
                "fromVersion" to fromVersion.toString(),
                "toVersion" to toVersion.toString(),
            )
    }

    /**
     * Emitted when a secret is renamed within a project.
     */
    data class RenameSecret(
        val projectSlug: String,
        val oldName: String,
        val newName: String,
    ) : AuditEvent {
        override fun getAction(): String = "secret.rename"

        override fun getSeverity(): AuditSeverity = AuditSeverity.NOTICE

        /**
         * This target has two segments, "$projectSlug/$newName", with no environment, unlike the
         * three-segment targets of the other secret events.
         */
        override fun getTarget(): AuditTarget = AuditTarget("secret", name = "$projectSlug/$newName")

        override fun getDetails(): Map<String, String> = ActionDefaults.defaultDetails(this)
    }

}
