/*
 * Holds the naming and size rules for secrets and builds the additional authenticated data that
 * ties a ciphertext to its project, environment, secret, optional field and version. The
 * validators return an error message, or null when the input passes. buildVersionAad picks one of
 * the three AAD forms from a stored value's aadVersion, so a row is decrypted with the same bytes
 * it was sealed with.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.secrets.model.Environment
import com.brinoza.burrow.secrets.model.Project
import com.brinoza.burrow.secrets.model.Secret
import com.brinoza.burrow.secrets.model.SecretValue
import java.util.UUID

val secretNamePattern = Regex("^[A-Z][A-Z0-9_]*$")

/**
 * Like secretNamePattern, but lowercase letters are also allowed.
 */
val identifierPattern = Regex("^[A-Za-z][A-Za-z0-9_]*$")

const val MAX_NAME_LENGTH: Int = 255

const val MAX_VALUE_KB: Int = 64

/**
 * 64 * 1024 = 65536; it is compared against the UTF-8 encoded size, not against the character
 * count.
 */
const val MAX_VALUE_BYTES: Int = MAX_VALUE_KB * 1024

/**
 * The oldest form, built from slugs and the name, e.g. "web:prod:API_KEY:3".
 */
fun buildAad(projectSlug: String, envSlug: String, secretName: String, version: Int): ByteArray = "$projectSlug:$envSlug:$secretName:$version".encodeToByteArray()

/**
 * Build the AAD byte string for a secret value version v2.
 */
fun buildAad(projectId: UUID, environmentId: UUID, secretId: UUID, version: Int): ByteArray = "$projectId:$environmentId:$secretId:$version".encodeToByteArray()

fun buildAad(projectId: UUID, environmentId: UUID, secretId: UUID, fieldName: String, version: Int): ByteArray = "$projectId:$environmentId:$secretId:$fieldName:$version".encodeToByteArray()

fun validateSecretName(name: String): String? {
    if (!name.matches(secretNamePattern)) {
        return "Secret name must be SCREAMING_SNAKE_CASE (uppercase letters, digits, underscores), starting with a letter."
    }
    // Reached only for names that already match the pattern. The limit is counted in characters.
    if (name.length > MAX_NAME_LENGTH) {
        return "A secret name can't be longer than 255 characters."
    }
    return null
}

/**
 * isBlank rejects the empty string and whitespace-only strings alike. A value of 70000 UTF-8 bytes
 * fails the second check.
 */
fun validateSecretValue(value: String): String? =
    if (value.isBlank()) {
        "A secret value can't be empty or only whitespace."
    } else if (value.encodeToByteArray().size > MAX_VALUE_BYTES) {
        "A secret value can't be larger than 64 KB."
    } else {
        null
    }

/**
 * aadVersion 3 with a null fieldName falls through to the version 2 form. Anything below 2 uses
 * slugs and the secret name.
 */
fun buildVersionAad(project: Project, environment: Environment, secret: Secret, value: SecretValue): ByteArray = if (value.aadVersion >= 3 && value.fieldName != null) {
    buildAad(project.id, environment.id, secret.id, value.fieldName, value.version)
} else if (value.aadVersion >= 2) {
    buildAad(project.id, environment.id, secret.id, value.version)
} else {
    buildAad(project.slug, environment.slug, secret.name, value.version)
}
