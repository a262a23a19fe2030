package com.brinoza.deploy.receiver

import java.io.File

/**
 * Config entry for one served site; its name also names the site's version file.
 */
data class SiteTarget(
    /** The site's name, as it appears in request paths. */
    val name: String,
    /** The directory the site is deployed to. */
    val directory: File,
)
