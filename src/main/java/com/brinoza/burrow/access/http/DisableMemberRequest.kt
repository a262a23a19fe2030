/*
 * A kotlinx.serialization data class that pairs an account id string with a disabled flag.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class DisableMemberRequest(val accountId: String, val disabled: Boolean)
