package telletix.store.catalog

/** Read-only view over the packages currently installed on the device. */
interface InstalledApps {
  /** The installed [InstalledInfo] for [packageName], or null if it is not installed. */
  fun get(packageName: String): InstalledInfo?
}
