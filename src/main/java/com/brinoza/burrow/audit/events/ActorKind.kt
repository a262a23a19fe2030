package com.brinoza.burrow.audit.events

/**
 * Type of actor that caused an event.
 */
enum class ActorKind {
    /**
     * Burrow itself.
     */
    SYSTEM,

    /**
     * A human user.
     */
    USER,

    /**
     * A non-human actor.
     */
    MACHINE,

    /**
     * An AI identity.
     */
    AI_IDENTITY,
}
