/*
 * Prints a message to standard error and exits the process with status 1 when it runs as root;
 * Windows is never checked.
 */
package com.brinoza.burrow.platform.database

import kotlin.system.exitProcess

object RootGuard {
    public fun exitIfRoot() {
        val os = System.getProperty("os.name")

        if (os.startsWith("Windows")) return

        // A domain prefix before a backslash is stripped from the process owner; if the owner is
        // unknown, the user.name property is used.
        val user = ProcessHandle.current().info().user().orElse(null)
            ?.substringAfterLast('\\')
            ?: System.getProperty("user.name")

        if (user != "root") return

        System.err.println(
            "ratel-burrow: run this as a normal user, not root. It does not need root, and the database it manages for you refuses to run as one."
        )

        exitProcess(1)
    }
}
