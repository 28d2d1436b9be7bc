package telletix.store.catalog

/** Элемент каталога для UI с признаком состояния установки. */
data class AppItem(val app: CatalogApp, val installed: InstalledInfo?, val state: AppState)
