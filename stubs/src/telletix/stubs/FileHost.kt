/*
 * Stands in for the file hosts the catalog names (github release assets, raw icons, ...): serves
 * https://<host>/<path> from the file <root>/<host>/<path>, 404 when there is none.
 */
package telletix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

class FileHost(private val root: File) : HttpHandler {
    override fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val file = File(root, host + ex.requestURI.path).canonicalFile
        if (ex.requestMethod != "GET" || !file.path.startsWith(root.canonicalPath + File.separator) || !file.isFile) {
            return ex.reply(404, ByteArray(0), "text/plain")
        }
        ex.reply(200, file.readBytes(), if (file.name.endsWith(".png")) "image/png" else "application/octet-stream")
    }
}
