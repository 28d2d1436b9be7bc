/*
 * Tests HostPolicy.check and HttpClient against a scripted UrlOpener. HostPolicy refuses URLs by
 * throwing a NetException whose kind gives the reason. HttpClient follows redirects, checks each
 * hop against that policy and closes every response it does not hand back. It also turns status
 * codes, oversize bodies and I/O failures into NetError kinds. Opener serves canned answers keyed
 * by exact URL and records each hop's URL, its headers and the close count.
 */
package telletix.store.net

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** HostPolicy and HttpClient: where a URL may lead, and how failures become NetError. */
class NetRulesTest {
    /**
     * Returns the kind of the NetException thrown; the test fails if check passes.
     */
    private fun refused(url: String) = assertThrows(NetException::class.java) { HostPolicy.check(url) }.kind

    @Test fun hostPolicyLetsOnlyListedHttpsHostsThrough() {
        // Host comparison ignores case, and an explicit 443 is accepted.
        HostPolicy.check("https://GitHub.com:443/a")
        assertEquals(NetError.NOT_HTTPS, refused("http://github.com/a"))
        assertEquals(NetError.NOT_HTTPS, refused("not a url"))
        // A listed host as a prefix, a non-default port and userinfo before the host are all
        // refused.
        assertEquals(NetError.HOST_NOT_ALLOWED, refused("https://github.com.evil.example/a"))
        assertEquals(NetError.HOST_NOT_ALLOWED, refused("https://github.com:8443/a"))
        assertEquals(NetError.HOST_NOT_ALLOWED, refused("https://me@github.com/a"))
        // devHttpHost is global: it allows plain http only for this exact host:port, and it is
        // reset in finally so other tests see the default.
        HostPolicy.devHttpHost = "10.0.2.2:8080"
        try {
            HostPolicy.check("http://10.0.2.2:8080/a")
            assertEquals(NetError.NOT_HTTPS, refused("http://10.0.2.2/a"))
        } finally {
            HostPolicy.devHttpHost = ""
        }
    }

    /**
     * declared=false reports a length of -1, so the size limit must be enforced while reading.
     */
    private class Answer(val code: Int, val location: String? = null, val body: String = "", val declared: Boolean = true)

    /** Answers each URL from [answers] and records what was opened. */
    private class Opener(val answers: Map<String, Answer>) : UrlOpener {
        val opened = mutableListOf<Pair<String, Map<String, String>>>()
        var closed = 0
        override fun open(url: URL) = open(url, emptyMap())
        override fun open(url: URL, headers: Map<String, String>): HttpResponse {
            opened += url.toString() to headers
            // An unknown URL throws IOException, which the client reports as NetError.IO.
            val a = answers[url.toString()] ?: throw IOException("refused")
            val length = if (a.declared) a.body.length.toLong() else -1L
            return HttpResponse(a.code, a.location, length, ByteArrayInputStream(a.body.toByteArray())) { closed++ }
        }
    }

    private fun failure(block: () -> Unit) = assertThrows(NetException::class.java, block)

    @Test fun redirectsAreFollowedOnlyWithinThePolicy() {
        val a = "https://github.com/a"
        val o = Opener(mapOf(
            a to Answer(302, "/b"),
            "https://github.com/b" to Answer(301, "https://evil.example/c"),
            "https://github.com/loop" to Answer(307, "/loop"),
            "https://github.com/to-ok" to Answer(308, "https://raw.githubusercontent.com/x"),
            "https://raw.githubusercontent.com/x" to Answer(200, body = "x"),
        ))
        val http = HttpClient(o)
        // The relative "/b" resolves against github.com, and b's redirect to another host is
        // refused.
        assertEquals(NetError.HOST_NOT_ALLOWED, failure { http.open(a, mapOf("X-Token" to "t")) }.kind)
        // The caller's headers go only to the first URL; the redirected request carries none.
        assertEquals(listOf(a to mapOf("X-Token" to "t"), "https://github.com/b" to emptyMap()), o.opened)
        assertEquals(2, o.closed)
        assertEquals(NetError.TOO_MANY_REDIRECTS, failure { http.open("https://github.com/loop") }.kind)
        // The looping URL is opened six times before TOO_MANY_REDIRECTS.
        assertEquals(2 + 6, o.opened.size)
        // A redirect to another listed host is followed; the 1-byte body fits the limit of 10.
        assertEquals("x", String(http.readAll("https://github.com/to-ok", 10)))
    }

    @Test fun errorAnswersBecomeNetErrors() {
        val o = Opener(mapOf(
            "https://github.com/gone" to Answer(404, body = "no such file"),
            "https://github.com/moved" to Answer(302, body = ""),
            "https://github.com/big" to Answer(200, body = "0123456789"),
            "https://github.com/big-unsaid" to Answer(200, body = "0123456789", declared = false),
        ))
        val http = HttpClient(o)
        val gone = failure { http.open("https://github.com/gone") }
        assertEquals(Triple(NetError.HTTP_STATUS, 404, "no such file"), Triple(gone.kind, gone.httpStatus, gone.body))
        // A 302 without a Location is reported with its status instead of being followed.
        assertEquals(302, failure { http.open("https://github.com/moved") }.httpStatus)
        // A declared length of 10 is over the limit of 9; the undeclared case below is caught
        // while reading.
        assertEquals(NetError.TOO_LARGE, failure { http.readAll("https://github.com/big", 9) }.kind)
        assertEquals(NetError.TOO_LARGE, failure { http.readAll("https://github.com/big-unsaid", 9) }.kind)
        assertEquals(NetError.IO, failure { http.open("https://github.com/down") }.kind)
        // Four responses were opened (gone, moved, big, big-unsaid) and all four were closed;
        // /down never produced one.
        assertEquals(4, o.closed)
    }
}
