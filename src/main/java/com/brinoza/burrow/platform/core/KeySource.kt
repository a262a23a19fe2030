package com.brinoza.burrow.platform.core

/**
 * Only MANAGED has a keyring file, so only it can rotate.
 */
enum class KeySource {
  /** Supplied by the operator via `BURROW_MASTER_KEY`; no persisted keyring to rotate. */
  ENVIRONMENT,

  /**
   * Generated when no keyring file exists and persisted to the data directory; rotation moves it
   * forward.
   */
  MANAGED,
}
