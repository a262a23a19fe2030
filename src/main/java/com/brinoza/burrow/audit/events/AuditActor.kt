package com.brinoza.burrow.audit.events

/**
 * The id may be null. The SYSTEM actor uses a null id, with the name alone identifying it.
 */
data class AuditActor(
    val type: ActorKind,
    val id: String?,
    val name: String,
) {
    companion object {
        /**
         * This is a data class, so any actor built with SYSTEM, a null id and "System" compares
         * equal to this shared instance.
         */
        val SYSTEM = AuditActor(ActorKind.SYSTEM, null, "System")

        /** The [SYSTEM] actor, for work the burrow does on its own. */
        fun system(): AuditActor = SYSTEM
    }
}
