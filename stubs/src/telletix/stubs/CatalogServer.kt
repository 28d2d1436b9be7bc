/*
 * Stands in for the catalog server (CatalogFactory's base URL https://api.catalog-host.example/v1/):
 * serves the catalog.json it is given, byte for byte, and catalog.json.sig, the standard base64
 * SHA256withECDSA signature of those bytes made with the project's catalog key
 * (stubs/catalog_key.pk8, PKCS#8; its public half ships as src/main/assets/catalog_pub.der).
 */
package telletix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

class CatalogServer(private val catalogJson: ByteArray, privateKeyPkcs8: ByteArray) : HttpHandler {
    val signature: String = Signature.getInstance("SHA256withECDSA").run {
        initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(privateKeyPkcs8)))
        update(catalogJson)
        Base64.getEncoder().encodeToString(sign())
    }

    override fun handle(ex: HttpExchange) = when (ex.requestURI.path) {
        "/v1/catalog.json" -> ex.reply(200, catalogJson, "application/json")
        "/v1/catalog.json.sig" -> ex.reply(200, signature.toByteArray(Charsets.US_ASCII), "text/plain")
        else -> ex.reply(404, ByteArray(0), "text/plain")
    }
}
