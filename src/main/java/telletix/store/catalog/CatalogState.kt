/*
 * An immutable snapshot that the repository publishes; each change replaces it with a copy.
 */
package telletix.store.catalog

data class CatalogState(
    val catalog: Catalog? = null,
    val items: List<AppItem> = emptyList(),
    val refreshing: Boolean = false,
    val error: CatalogError? = null,
    /** Marca de la última comprobación (ms). */
    val lastRefreshMillis: Long? = null,
)
