/*
 * Wraps one name string as a kotlinx-serializable value with key "name".
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable data class RenamedSecretView(val name: String)
