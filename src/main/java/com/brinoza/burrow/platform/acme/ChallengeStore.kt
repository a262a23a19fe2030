package com.brinoza.burrow.platform.acme

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory `token → key-authorization` map for HTTP-01 challenges. The issuer publishes a token
 * before triggering validation and removes it afterwards.
 */
class ChallengeStore {
  /**
   * Concurrent map, since tokens are stored and removed by the issuing thread while lookups may
   * run on other threads.
   */
  private val tokens = ConcurrentHashMap<String, String>()

  /** Publishes a challenge [token] and the [authorization] it must serve. */
  fun storeToken(token: String, authorization: String) {
    // A repeated token replaces its earlier authorization.
    tokens[token] = authorization
  }

  /** Removes a [token] once its challenge has been validated (or abandoned). */
  fun removeToken(token: String) {
    tokens.remove(token)
  }

  /** The key-authorization for [token], or `null` if no such challenge is active. */
  fun findToken(token: String): String? = tokens[token]
}
