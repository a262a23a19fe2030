package com.brinoza.deploy.bundle

// Reason a bundle can't be used — too large, too many entries, a bad path, empty, or not a readable zip.
class BundleException(message: String) : Exception(message)
