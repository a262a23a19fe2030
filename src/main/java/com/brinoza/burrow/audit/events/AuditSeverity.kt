/*
 * Enum compareTo follows declaration order, so INFO ranks lowest and CRITICAL highest.
 */
package com.brinoza.burrow.audit.events

enum class AuditSeverity {
    INFO,
    NOTICE,
    WARNING,
    HIGH,
    CRITICAL
}
