package telletix.store.update

import java.io.File

/** The device side the update pipeline needs. */
interface UpdateDevice {
    /** Version code currently installed for [pkg], or null when it is not installed. */
    fun installedVersion(pkg: String): Long?

    /**
     * Install [file] for [pkg] at [versionCode], allowing a downgrade. Returns null on success,
     * otherwise the error text.
     */
    suspend fun installDowngrade(pkg: String, versionCode: Long, file: File): String?

    /** Hook run after the home app has been replaced. No-op by default. */
    suspend fun afterHomeReplaced(rollback: Boolean) {}

    /** Copy the currently installed APK of [pkg] into [dest]; false when that did not succeed. */
    fun copyInstalledApk(pkg: String, dest: File): Boolean
}
