package com.brinoza.burrow.machines.auth

/** Replay guard for signed machine requests. Implemented by MachineNonceStore. */
interface NonceStore {
    /** False when [nonce] was already seen inside the replay window. */
    fun consumeNonce(nonce: String, seenAt: Long): Boolean
}
