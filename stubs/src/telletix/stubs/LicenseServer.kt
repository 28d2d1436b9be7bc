/*
 * Stands in for the licence server's /v1/download-token (LicenseFileSource): it licenses nothing,
 * so every request is refused with HTTP 403 and the JSON body {"error":"not_licensed"}, the shape
 * LicenseFileSource reads a refusal from. No request, header or setting gets a download URL.
 */
package telletix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class LicenseServer : HttpHandler {
    override fun handle(ex: HttpExchange) =
        if (ex.requestURI.path == "/v1/download-token") ex.reply(403, json(REFUSAL), "application/json")
        else ex.reply(404, json("not_found"), "application/json")

    private fun json(error: String) = "{\"error\":\"$error\"}".toByteArray()

    companion object {
        const val REFUSAL = "not_licensed"
    }
}
