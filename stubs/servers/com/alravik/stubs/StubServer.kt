/*
 * Stand-in, not the real servers: one HTTPS server on this machine (port 8443) that the stand-ins
 * for the Alravik User Platform and the atoms config server answer on. stubs/hosts names their
 * hosts for this machine (-Djdk.net.hosts.file), and the certificate comes from stubs/make-cert.sh.
 */
package com.alravik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    const val PORT = 8443

    // Robolectric loads this object once per sandbox (test classes with another Application run in
    // another one), but the port is bound once per JVM: the server is kept JVM-wide, and handle()
    // puts the calling sandbox's handler in place of an earlier one for the same path.
    private const val JVM_SERVER = "com.alravik.stubs.server"

    @Synchronized
    fun start(): HttpsServer = System.getProperties()[JVM_SERVER] as HttpsServer? ?: run {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("stub.keystore", "target/stub-tls.p12")).inputStream().use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            start()
            System.getProperties()[JVM_SERVER] = this
        }
    }

    fun handle(path: String, handler: HttpHandler) {
        start().apply { runCatching { removeContext(path) } }.createContext(path, handler)
    }

    fun query(exchange: HttpExchange): Map<String, String> = params(exchange.requestURI.rawQuery)

    fun form(exchange: HttpExchange): Map<String, String> =
        params(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun params(text: String?): Map<String, String> = text.orEmpty().split("&")
        .filter { it.contains("=") }
        .associate { pair ->
            val (key, value) = pair.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    fun respond(exchange: HttpExchange, code: Int, body: String = "", headers: Map<String, String> = emptyMap()) {
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.add("Content-Type", "application/json")
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }
}
