/*
 * Accepted catalog data; find scans apps in order and returns the first package-name match, or
 * null.
 */
package telletix.store.catalog

/** Принятый каталог приложений. */
data class Catalog(
    val schema: Int,
    val seq: Long,
    val generated: String,
    val apps: List<CatalogApp>,
) {
  fun find(packageName: String): CatalogApp? = apps.firstOrNull { it.packageName == packageName }
}
