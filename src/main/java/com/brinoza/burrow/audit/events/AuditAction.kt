package com.brinoza.burrow.audit.events

/**
 * Action codes and target types of the authentication and exec events, which name them through
 * these constants rather than inline strings.
 */
object AuditAction {
    const val LOGIN = "auth.login"
    const val LOGIN_FAILED = "auth.login.failed"
    const val LOGOUT = "auth.logout"
    const val EXEC_PROXY_ERROR = "exec.proxy.error"
    const val AGENT_EXEC = "agent.exec"

    const val TARGET_ACCOUNT = "account"
    const val TARGET_MACHINE = "machine"
}
