/*
 * Downloads the catalog and its signature from one base URL, each under its own size cap, and
 * returns them as one FetchedCatalog; construction fails on a base URL the host policy refuses.
 */
package telletix.store.catalog

import telletix.store.net.HostPolicy
import telletix.store.net.HttpClient
import telletix.store.net.NetException

/**
 * Fetches the catalog pair (catalog.json + catalog.json.sig) with
 * hard size caps.
 */
class CatalogFetcher @Throws(NetException::class) constructor(
    private val baseUrl: String,
    private val http: HttpClient,
    private val now: () -> Long = System::currentTimeMillis,
) {
    init {
        HostPolicy.check(baseUrl)
        // Paths are appended as-is, so without the slash the last segment would join the file
        // name.
        require(baseUrl.endsWith("/")) { "base URL must end with '/'" }
    }

    fun fetch(): FetchedCatalog {
        // Timestamp query parameter to bypass caches.
        val bust = "?t=${now()}"
        val catalogBytes = http.readAll(baseUrl + "catalog.json" + bust, MAX_CATALOG_BYTES)
        val sigBytes = http.readAll(baseUrl + "catalog.json.sig" + bust, MAX_SIG_BYTES)
        return FetchedCatalog(catalogBytes, String(sigBytes, Charsets.US_ASCII))
    }

    companion object {
        const val MAX_CATALOG_BYTES = 1_048_576L
        const val MAX_SIG_BYTES = 4_096L
    }
}
