/*
 * Stands in for the outside HTTPS hosts the store talks to, on this machine: one HTTPS server on
 * 127.0.0.1:443 (the code's URLs name no port) with the stand-ins' own certificate
 * (stubs/tls/stand-ins.p12), handing each request to the stand-in for the host it names:
 * CatalogServer (api.catalog-host.example), LicenseServer (api.vendor.example,
 * api.license-server.example) and FileHost (every other name, such as the catalog's github
 * file and icon hosts). The JVM finds these names through stubs/hosts (-Djdk.net.hosts.file)
 * and trusts the certificate through stubs/tls/trust.p12 (-Djavax.net.ssl.trustStore).
 */
package telletix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandIns(
    catalogJson: ByteArray,
    files: File,
    stubs: File = File("stubs"),
) : Closeable {
    val catalog = CatalogServer(catalogJson, File(stubs, "catalog_key.pk8").readBytes())
    val licence = LicenseServer()
    val fileHost = FileHost(files)

    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-ins").apply { isDaemon = true } }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls(File(stubs, "tls/stand-ins.p12")))
        createContext("/") { ex -> ex.use { handlerFor(ex).handle(it) } }
        executor = pool
        start()
    }

    private fun handlerFor(ex: HttpExchange): HttpHandler =
        when (ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()) {
            "api.catalog-host.example" -> catalog
            "api.vendor.example", "api.license-server.example" -> licence
            else -> fileHost
        }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private companion object {
        const val PASSWORD = "changeit"

        // Under Robolectric, Conscrypt is the first security provider and the JDK's own TLS can't
        // set up its EC groups through it, so the server speaks TLS through Conscrypt there.
        fun tls(p12: File): SSLContext {
            val ks = KeyStore.getInstance("PKCS12").apply { p12.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD.toCharArray()) }
            val provider = Security.getProvider("Conscrypt") ?: Security.getProvider("SunJSSE")
            return SSLContext.getInstance("TLS", provider).apply { init(kmf.keyManagers, null, null) }
        }
    }
}

/** Sends [body] with [status] and logs the request, as every stand-in answers. */
internal fun HttpExchange.reply(status: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
    System.err.println("stand-in: $requestMethod https://${requestHeaders.getFirst("Host")}$requestURI -> $status")
}
