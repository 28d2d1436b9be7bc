package telletix.store.catalog

/** One downloadable file of a catalog app. */
data class CatalogFile(val name: String, val url: String, val sha256: String, val size: Long)
