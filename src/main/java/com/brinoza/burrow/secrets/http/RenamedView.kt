/*
 * Holds one string under the key "slug", not "name", when serialized by kotlinx.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable data class RenamedView(val slug: String)
