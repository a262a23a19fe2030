/*
 * Pairs an actor's name with a kind value in one immutable record.
 */
package com.brinoza.burrow.audit.events

data class AuditActorRef(
    val name: String,
    val type: ActorKind
)
