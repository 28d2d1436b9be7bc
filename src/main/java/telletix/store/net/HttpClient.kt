/*
 * Fetches URLs through a pluggable UrlOpener and follows redirects by hand, so every hop passes
 * HostPolicy. Non-2xx answers and I/O failures become NetException. open returns an unread 2xx
 * response that the caller must close, and readAll builds on it to load a body into memory under a
 * size cap.
 */
package telletix.store.net

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

class HttpClient(
    private val opener: UrlOpener = HttpsUrlOpener(),
    private val maxRedirects: Int = 5,
) {
    fun open(url: String, headers: Map<String, String> = emptyMap()): HttpResponse {
        var current = HostPolicy.check(url)
        var redirects = 0
        while (true) {
            val response = try {
                // Caller headers go only on the first request; redirected hops are opened without
                // them.
                val requestHeaders = headers.takeIf { redirects == 0 && it.isNotEmpty() }
                if (requestHeaders != null) opener.open(current, requestHeaders) else opener.open(current)
            } catch (e: NetException) {
                throw e
            } catch (e: IOException) {
                throw NetException(NetError.IO, current.toString(), message = e.message ?: e.javaClass.simpleName, cause = e)
            }
            when {
                response.code in 200..299 -> return response
                response.code == 301 || response.code == 302 || response.code == 303 ||
                    response.code == 307 || response.code == 308 -> {
                    val location = response.location
                    // The response is closed before any throw, so the connection is released on
                    // every redirect path; its code field stays readable afterwards.
                    response.close()
                    if (location.isNullOrBlank()) {
                        throw NetException(NetError.HTTP_STATUS, current.toString(), response.code, message = "redirect without Location")
                    }
                    redirects += 1
                    // With the default of 5, the sixth redirect in a chain fails.
                    if (redirects > maxRedirects) {
                        throw NetException(NetError.TOO_MANY_REDIRECTS, current.toString())
                    }
                    val next = try {
                        // A relative Location is resolved against the current URL, and the result
                        // is rechecked against the policy before the next loop.
                        URL(current, location)
                    } catch (e: MalformedURLException) {
                        throw NetException(NetError.NOT_HTTPS, location, message = "malformed redirect", cause = e)
                    }
                    current = HostPolicy.check(next)
                }
                else -> {
                    // Keep up to the first MAX_ERROR_BODY bytes of the error body.
                    val preview = try {
                        val buf = ByteArray(MAX_ERROR_BODY)
                        var total = 0
                        while (total < MAX_ERROR_BODY) {
                            // read may return fewer bytes than asked, so the loop keeps reading
                            // until the buffer is full or the stream ends.
                            val n = response.body.read(buf, total, MAX_ERROR_BODY - total)
                            if (n < 0) break
                            total += n
                        }
                        String(buf, 0, total, Charsets.UTF_8)
                    } catch (_: IOException) {
                        null
                    }
                    response.close()
                    throw NetException(NetError.HTTP_STATUS, current.toString(), response.code, body = preview)
                }
            }
        }
    }

    /** Reads a successful response fully, bounded by [maxBytes] (declared
     * Content-Length and actual bytes both checked). */
    fun readAll(url: String, maxBytes: Long, headers: Map<String, String> = emptyMap()): ByteArray {
        open(url, headers).use { response ->
            if (response.contentLength > maxBytes) {
                throw NetException(NetError.TOO_LARGE, url)
            }
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            try {
                while (true) {
                    val read = response.body.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > maxBytes) throw NetException(NetError.TOO_LARGE, url)
                    out.write(buffer, 0, read)
                }
            } catch (e: NetException) {
                throw e
            } catch (e: IOException) {
                throw NetException(NetError.IO, url, message = e.message ?: e.javaClass.simpleName, cause = e)
            }
            return out.toByteArray()
        }
    }

    private companion object {
        const val MAX_ERROR_BODY = 1024
    }
}
