package telletix.store.setup

import telletix.store.catalog.CatalogApp

/** Eitt skráð app: uppsetta útgáfan (null = ekki sett upp) og hvort það er nýjast. */
data class SetupItem(
    val app: CatalogApp,
    val installedVersionName: String?,   // null þegar ekki sett upp
    val upToDate: Boolean,
)
