package com.brinoza.burrow.access.auth

import com.brinoza.burrow.audit.events.ActorKind
import com.brinoza.burrow.audit.events.AuditActor

/** Audit actor for an acting member principal. Carries the accountId + handle. */
fun MemberPrincipal.toAuditActor(): AuditActor =
    AuditActor(ActorKind.USER, accountId, username)
