/*
 * Closing a response closes its body, then runs onClose even if closing the body threw.
 */
package telletix.store.net

import java.io.Closeable
import java.io.InputStream

class HttpResponse(
    val code: Int,
    val location: String?,
    val contentLength: Long,
    val body: InputStream,
    private val onClose: () -> Unit = {},
) : Closeable {
    override fun close() {
        try {
            body.close()
        } finally {
            onClose()
        }
    }
}
