package com.brinoza.burrow.machines.access

import java.util.Arrays

/** Sealed secret material: ciphertext, wrapped DEK and key version. */
data class SealedToken(
  val ciphertext: ByteArray,
  val wrappedDek: ByteArray,
  val keyVersion: Int,
) {
  // Compares the byte arrays by content.
  override fun equals(other: Any?): Boolean =
    this === other ||
      other is SealedToken &&
      Arrays.equals(ciphertext, other.ciphertext) &&
      Arrays.equals(wrappedDek, other.wrappedDek) &&
      keyVersion == other.keyVersion

  /**
   * Mixes the same three fields as equals, by array content, so equal tokens always hash alike.
   */
  override fun hashCode(): Int =
    31 * (31 * Arrays.hashCode(ciphertext) + Arrays.hashCode(wrappedDek)) + keyVersion
}
