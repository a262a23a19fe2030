package com.brinoza.ratelimit

/**
 * Action to apply when an escalation threshold is reached.
 */
sealed class EscalationAction {
    data class Delay(val delayMs: Long) : EscalationAction()
    data object RequireCaptcha : EscalationAction()
    data class Lockout(val durationMs: Long) : EscalationAction()
    /**
     * Ban is applied as a lockout expiring at Long.MAX_VALUE milliseconds.
     */
    data object Ban : EscalationAction()
    data class AlertOnly(val severity: String) : EscalationAction()
}
