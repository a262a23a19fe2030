package com.brinoza.burrow.access.auth

import java.security.KeyPair
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Terminates TLS for connections the relay passes on to `localhost:[localPort]`, with the
 * certificate the relay issued for `<slug>.<relay domain>`. When [localIsTls] the burrow serves
 * TLS itself, so relayed bytes pass through unchanged and no context is built.
 */
class RelayTlsTerminator(
    val localPort: Int,
    val localIsTls: Boolean,
) {
    @Volatile private var context: SSLContext? = null

    /** Installs the relay certificate; later relayed connections are terminated with it. */
    fun install(keyPair: KeyPair, chain: List<X509Certificate>) {
        if (localIsTls || chain.isEmpty()) return
        val password = CharArray(0)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("relay", keyPair.private, password, chain.toTypedArray())
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** Drops the installed certificate. */
    fun clear() {
        context = null
    }

    /** The server-side TLS context for relayed connections, or null to pass bytes through. */
    fun serverContext(): SSLContext? = context
}
