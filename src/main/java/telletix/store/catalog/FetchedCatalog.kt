package telletix.store.catalog

/** A fetched catalog: the exact object bytes and the raw signature text. */
class FetchedCatalog(val bytes: ByteArray, val signature: String)
