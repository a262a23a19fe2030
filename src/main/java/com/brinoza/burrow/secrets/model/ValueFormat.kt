/*
 * Checks a secret's value against its declared format and maps stored format names back to
 * entries. validate returns an error message or null, and parse never fails, falling back to
 * STRING. Most checks trim the input first, but JSON and XML parse the raw text.
 */
package com.brinoza.burrow.secrets.model

import java.math.BigDecimal
import java.math.BigInteger

/** Optional validation/format for a secret's value. */
enum class ValueFormat {
    STRING, INTEGER, DECIMAL, BOOLEAN, JSON, JSON5, YAML, XML,
    EMAIL, URL, UUID, PASSWORD, TOKEN, HEX, BASE64, HMAC;

    val lowercaseName: String get() = name.lowercase()

    /** Returns an error message if [value] is malformed, or null if valid. */
    fun validate(value: String): String? = when (this) {
        // These formats accept any string without a check.
        STRING, PASSWORD, TOKEN, HMAC, YAML, JSON5 -> null
        INTEGER -> try { BigInteger(value.trim()); null } catch (_: Throwable) { "Not a valid integer." }
        DECIMAL -> try { BigDecimal(value.trim()); null } catch (_: Throwable) { "Not a valid decimal number." }
        // Case-insensitive after trimming, so "True " passes and "yes" fails.
        BOOLEAN -> if (value.trim().lowercase() in setOf("true", "false")) null else "Must be true or false."
        URL -> try {
            // Both scheme and host are required, so "example.com" fails for lacking a scheme.
            val u = java.net.URI(value.trim()); if (u.scheme != null && u.host != null) null else "Not a valid URL."
        } catch (_: Throwable) { "Not a valid URL." }
        // Needs exactly one @, no whitespace, and at least one dot after the @.
        EMAIL -> if (value.trim().matches(EMAIL_PATTERN)) null else "Not a valid email address."
        UUID -> try { java.util.UUID.fromString(value.trim()); null } catch (_: Throwable) { "Not a valid UUID." }
        // The + needs at least one character, so an empty string fails.
        HEX -> if (value.trim().matches(HEX_PATTERN)) null else "Not a valid hex string."
        BASE64 -> try { java.util.Base64.getDecoder().decode(value.trim()); null } catch (_: Throwable) { "Not valid base64." }
        JSON -> try { kotlinx.serialization.json.Json.parseToJsonElement(value); null } catch (_: Throwable) { "Not valid JSON." }
        XML -> try { parseXml(value); null } catch (_: Throwable) { "Not valid XML." }
    }

    companion object {
        private val EMAIL_PATTERN = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val HEX_PATTERN = Regex("^[0-9a-fA-F]+$")
        /** Default value format. */
        val default: ValueFormat = STRING

        /**
         * " JSON " selects JSON, while null or an unknown name yields STRING.
         */
        fun parse(value: String?): ValueFormat =
            entries.firstOrNull { it.lowercaseName == value?.trim()?.lowercase() } ?: default

        private fun parseXml(value: String) {
            val dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance()
            // Any DOCTYPE then throws, which validate reports as "Not valid XML."
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            dbf.isNamespaceAware = false
            dbf.newDocumentBuilder().parse(value.toByteArray().inputStream())
        }
    }
}
