/*
 * Decides which URLs the client may fetch: https to a fixed set of hosts on the default or 443
 * port, with no user info, plus one optional plain-HTTP host:port for development. Every rejection
 * is raised as a NetException.
 */
package telletix.store.net

import java.net.MalformedURLException
import java.net.URL

object HostPolicy {
    val ALLOWED_HOSTS: Set<String> = setOf(
        "raw.githubusercontent.com",
        "github.com",
        "objects.githubusercontent.com",
        "release-assets.githubusercontent.com",
        "proxy.catalog-service.example",
        "api.catalog-host.example",
        "api.license-server.example",
    )

    /** When non-empty, a "host:port" that is also allowed over plain HTTP. */
    internal var devHttpHost: String = ""

    /** Throws [NetException] unless `url` is an allowlisted https URL. */
    fun check(url: String): URL {
        val u = try {
            URL(url)
        } catch (e: MalformedURLException) {
            throw NetException(NetError.NOT_HTTPS, url, message = "malformed URL", cause = e)
        }
        return check(u)
    }

    fun check(u: URL): URL {
        val dev = devHttpHost
        if (dev.isNotEmpty() &&
            u.protocol.equals("http", ignoreCase = true) &&
            u.userInfo == null
        ) {
            // The port is normalized, so a dev host set as host:80 matches URLs with no explicit
            // port. An http URL that doesn't match falls through and is rejected as NOT_HTTPS.
            val hostPort = "${u.host.lowercase()}:${if (u.port == -1) 80 else u.port}"
            if (hostPort == dev.lowercase()) return u
        }
        if (!u.protocol.equals("https", ignoreCase = true)) {
            throw NetException(NetError.NOT_HTTPS, url = u.toString())
        }
        val host = u.host.lowercase()
        // A port of -1 means the URL names no port, so https implies 443.
        val portOk = u.port == -1 || u.port == 443
        if (u.userInfo == null && portOk && host in ALLOWED_HOSTS) return u
        throw NetException(NetError.HOST_NOT_ALLOWED, url = u.toString())
    }

    fun isAllowed(url: String): Boolean =
        try {
            check(url)
            true
        } catch (_: NetException) {
            false
        }
}
