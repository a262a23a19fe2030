/*
 * Checks VersionComparator.isNewer on pairs of strings: parts compare as numbers, a release
 * outranks its pre-releases, pre-release counters compare numerically, and equal or malformed
 * versions are never newer.
 */
package com.brinoza.burrow.update

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UpdateInstallerTest {
    @Test
    fun `version order is numeric, a release outranks its pre-releases, malformed is never newer`() {
        assertTrue(VersionComparator.isNewer("1.10.0", "1.9.9"))
        assertTrue(VersionComparator.isNewer("2.1.0", "2.1.0-beta.2"))
        assertFalse(VersionComparator.isNewer("2.1.0-beta.2", "2.1.0"))
        assertTrue(VersionComparator.isNewer("2.1.0-beta.10", "2.1.0-beta.9"))
        assertFalse(VersionComparator.isNewer("2.1.0", "2.1.0"))
        // "3.0" has only two parts, and the test expects it not to count as newer than 2.1.0, as
        // with "dev" below.
        assertFalse(VersionComparator.isNewer("3.0", "2.1.0"))
        assertFalse(VersionComparator.isNewer("2.1.0", "dev"))
    }
}
