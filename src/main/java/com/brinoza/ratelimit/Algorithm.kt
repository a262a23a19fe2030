package com.brinoza.ratelimit

/**
 * Algorithm type for buckets.
 */
enum class Algorithm {
    /**
     * BucketState.type reports which of these a bucket's state uses.
     */
    TOKEN_BUCKET,
    LEAKY_BUCKET,
    GCRA,
    SLIDING_WINDOW
}
