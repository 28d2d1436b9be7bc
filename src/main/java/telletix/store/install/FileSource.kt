/*
 * Gives the list of files, with their URLs, that an app is downloaded from.
 */
package telletix.store.install

import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogFile

interface FileSource {
    suspend fun files(app: CatalogApp): List<CatalogFile>

    /** The catalog's own files, unchanged. */
    object Catalog : FileSource {
        override suspend fun files(app: CatalogApp): List<CatalogFile> = app.files
    }
}
