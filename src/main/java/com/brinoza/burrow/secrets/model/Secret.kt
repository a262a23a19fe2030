/*
 * Models a secret as one of two immutable variants that share identity, project and creation
 * fields, and each variant here derives its kind from its own type rather than taking it as a
 * constructor value.
 */
package com.brinoza.burrow.secrets.model

import java.util.UUID

/** A secret name inside a project. */
sealed interface Secret {
    val id: UUID
    val projectId: UUID
    val name: String
    val createdBy: String
    val createdById: String?
    val createdAt: Long
    /**
     * Lets callers branch on the variant without a type check.
     */
    val kind: SecretKind

    data class SingleSecret(
        override val id: UUID,
        override val projectId: UUID,
        override val name: String,
        val type: ValueFormat,
        override val createdBy: String,
        override val createdById: String?,
        override val createdAt: Long,
    ) : Secret {
        override val kind: SecretKind get() = SecretKind.SINGLE
    }

    /**
     * Carries an ordered list of fields instead of a single value format.
     */
    data class StructuredSecret(
        override val id: UUID,
        override val projectId: UUID,
        override val name: String,
        val fields: List<StructuredField>,
        override val createdBy: String,
        override val createdById: String?,
        override val createdAt: Long,
    ) : Secret {
        override val kind: SecretKind get() = SecretKind.STRUCTURED
    }
}
