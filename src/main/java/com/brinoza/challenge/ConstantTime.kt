package com.brinoza.challenge

import java.security.MessageDigest

/**
 * Comparisons whose timing does not reveal where two secrets first differ.
 */
object ConstantTime {

    /**
     * Compares the UTF-8 bytes of [a] and [b] with [MessageDigest.isEqual], which looks at every
     * byte without early exit, so timing depends only on length. A length mismatch returns `false`.
     */
    fun stringsEqual(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
}
