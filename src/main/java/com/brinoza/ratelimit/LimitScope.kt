/*
 * Two values for a policy's scope; PolicyBuilder defaults to PER_KEY.
 */
package com.brinoza.ratelimit

enum class LimitScope {
    PER_KEY,
    GLOBAL
}
