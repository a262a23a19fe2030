/*
 * Carries the subject and credential identifiers taken from a verified step-up token.
 */
package com.brinoza.security.token

import java.util.UUID

data class StepUpProof(
    val subjectId: UUID,
    val credentialId: UUID,
)
