/*
 * Names three outcome values, with ordinals 0 for SUCCESS, 1 for DENIED and 2 for FAILURE.
 */
package com.brinoza.burrow.audit.events

enum class AuditOutcome {
    SUCCESS,
    DENIED,
    FAILURE
}
