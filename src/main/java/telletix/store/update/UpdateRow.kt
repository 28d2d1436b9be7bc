package telletix.store.update

import telletix.store.catalog.CatalogApp

/** One row of the Update page's diff: a stale package and the version it would move to. */
data class UpdateRow(
    val app: CatalogApp,
    val fromName: String?,
    val fromCode: Long,
    val toName: String,
    val toCode: Long,
    /** The store's own package. */
    val isSelf: Boolean,
)
