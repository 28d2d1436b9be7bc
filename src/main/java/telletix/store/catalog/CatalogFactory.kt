/*
 * Builds a CatalogRepository from an Android Context. It reads the public key bytes from the app's
 * assets, then gives the repository a fetcher, a store with a verifier and a directory under
 * filesDir, and an installed-apps lookup, all sharing one logger.
 */
package telletix.store.catalog

import android.content.Context
import java.io.File
import telletix.store.core.Logger
import telletix.store.net.HttpClient

/**
 * Wires the full catalog pipeline together: asset public key, the HTTP
 * transport, and the Android package manager.
 */
object CatalogFactory {

    const val PUBLIC_KEY_ASSET = "catalog_pub.der"

    fun create(context: Context, http: HttpClient, log: Logger): CatalogRepository {
        val app = context.applicationContext
        // Throws if the asset is missing; use closes the stream once the bytes are read.
        val publicKeyDer = app.assets.open(PUBLIC_KEY_ASSET).use { it.readBytes() }

        return CatalogRepository(
            fetcher = CatalogFetcher(
                baseUrl = "https://api.catalog-host.example/v1/",
                http = http,
            ),
            store = CatalogStore(
                dir = File(app.filesDir, "catalog"),
                verifier = CatalogVerifier(publicKeyDer),
                log = log,
            ),
            installed = PackageManagerInstalledApps(app.packageManager),
            log = log,
        )
    }
}
