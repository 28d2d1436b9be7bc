/*
 * Looks up a package's version code and name and treats NameNotFoundException as not installed.
 * Flags 0 requests no extra package details, and other exceptions propagate.
 */
package telletix.store.catalog

import android.content.pm.PackageManager

/** [InstalledApps] backed by the device [PackageManager] (behind the [InstalledApps] seam). */
class PackageManagerInstalledApps(private val pm: PackageManager) : InstalledApps {
  override fun get(packageName: String): InstalledInfo? = try {
    @Suppress("DEPRECATION")
    val info = pm.getPackageInfo(packageName, 0)
    InstalledInfo(info.longVersionCode, info.versionName)
  } catch (e: PackageManager.NameNotFoundException) {
    null
  }
}
