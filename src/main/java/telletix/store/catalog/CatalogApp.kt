/*
 * Describes one listed app and derives its base file and download size from the files list.
 */
package telletix.store.catalog

/** An app as listed to the user. */
data class CatalogApp(
    val name: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val files: List<CatalogFile>,
    val signerSha256: String,
    val grants: List<Grant>,
    val ignoredGrants: List<String>,
    val iconUrl: String?,
    val description: String?,
    val minSdk: Int?,
    /** Package names this app requires. */
    val deps: List<String> = emptyList(),
    val auto: Boolean = false,
) {
    /**
     * Throws NoSuchElementException if files is empty.
     */
    val baseFile: CatalogFile get() = files.first()
    /**
     * Sizes 100 and 50 give 150.
     */
    val totalSize: Long get() = files.sumOf { it.size }
}
