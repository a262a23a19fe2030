/*
 * Serializable wrapper for a list of BurrowAccountName values; decoding fails if accounts is
 * missing.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowAccountResolveResult(val accounts: List<BurrowAccountName>)
