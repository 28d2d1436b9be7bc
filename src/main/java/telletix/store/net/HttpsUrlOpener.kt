/*
 * Opens one HttpURLConnection per request and wraps it as an HttpResponse whose close disconnects
 * it.
 */
package telletix.store.net

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpsUrlOpener(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
    private val userAgent: String = "TelleTixStore",
) : UrlOpener {
    override fun open(url: URL): HttpResponse = open(url, emptyMap())

    override fun open(url: URL, headers: Map<String, String>): HttpResponse {
        val connection = url.openConnection() as? HttpURLConnection
            ?: throw NetException(NetError.NOT_HTTPS, url.toString())
        // Redirects are left to HttpClient so each hop can be checked against HostPolicy.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.setRequestProperty("User-Agent", userAgent)
        connection.setRequestProperty("Cache-Control", "no-cache")
        // Asking for identity encoding means the body arrives uncompressed.
        connection.setRequestProperty("Accept-Encoding", "identity")
        // Caller headers are applied last, so they replace the defaults above when the names
        // clash.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }

        val code = connection.responseCode
        // errorStream can be null for an error response with no body, so an empty stream is used
        // instead.
        val body: InputStream = if (code in 200..299) connection.inputStream
        else connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
        return HttpResponse(
            code = code,
            location = connection.getHeaderField("Location"),
            contentLength = connection.contentLengthLong,
            body = body,
            onClose = { connection.disconnect() },
        )
    }
}
