package telletix.store.catalog

/** Installed-package facts: version code and version name. */
data class InstalledInfo(
  val versionCode: Long,
  val versionName: String?,
)
