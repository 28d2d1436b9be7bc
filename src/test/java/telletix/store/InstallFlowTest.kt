/*
 * Runs install, update-all and clear-data from the screen and checks both the dialogs shown and
 * the job queue or package manager behind them. Helpers read the install manager's jobs per
 * package and the current dialog's title and body. ClearingPackageManager supplies the data-clear
 * answer, which the test switches between clears.
 */
package telletix.store

import android.content.pm.ApplicationInfo
import android.content.pm.IPackageDataObserver
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import telletix.store.install.ClearResult
import telletix.store.install.JobKind
import telletix.store.install.JobState

/**
 * Jobs 4, 5 and 8 from the screen: MainActivity over StoreGraph as built, with the stand-ins. The
 * licence stand-in refuses every download, so installs and updates started here end at the licence.
 */
class InstallFlowTest : StoreTest() {

    /**
     * Gathers the running job, then the queued ones, then the finished ones, keeping only those
     * for pkg. An empty list means no job for it exists anywhere.
     */
    private fun jobs(pkg: String): List<JobState> = graph.installs.state.value
        .let { listOfNotNull(it.current) + it.queued + it.finished }.filter { it.packageName == pkg }

    /**
     * Title and body each joined into one string, or null while no dialog title is on screen.
     */
    private fun dialog(): Pair<String, String>? =
        findTag("dialog_title")?.let { it.texts().joinToString() to byTag("dialog_body").texts().joinToString() }

    @Test
    fun installFromTheScreenEndsAtTheLicenceRefusal() {
        launchStore()
        awaitUntil(what = "the Waze tile") { findTag("action_com.waze") != null }
        byTag("action_com.waze").click()
        awaitUntil(what = "the error dialog") { dialog() != null }
        assertEquals("Could not install Waze" to "Download refused: not_licensed", dialog())
        // A refused download leaves nothing behind in the dl folder under the cache directory.
        assertEquals(listOf<String>(), File(app.cacheDir, "dl").list().orEmpty().toList())
    }

    @Test
    fun updateAllQueuesEveryUpdate_andTheStoreOnlyAfterItsConfirmation() {
        val file = """{"name": "base.apk", "url": "https://release-assets.githubusercontent.com/telletix-sample/waze-4.104.0.apk",
            "sha256": "0ab1b26d26be5ce78df20de62d6e98fba0573b41a5d1806fbdb60215cafa122b", "size": 63}"""
        // The store itself is added as the first app at version code 7. With Waze installed below
        // its catalog version, Update all counts two.
        serve(sample(2) {
            it.replaceFirst("\"apps\": [", """"apps": [{"name": "Car Store", "package": "${app.packageName}", "versionCode": 7,
                "versionName": "0.1.6", "files": [$file], "signerSha256": "${"a".repeat(64)}"},""")
        })
        installPackage("com.waze", 1040000)
        launchStore()
        byTag("nav_updates").click()
        awaitUntil(what = "two updates") { findTag("btn_update_all")?.texts() == listOf("Update all (2)") }
        byTag("btn_update_all").click()
        awaitUntil(what = "the store's question") { dialog()?.first == "Update the store?" }
        // While the store asks for confirmation, only Waze's update is queued; the store's own job
        // does not exist yet.
        assertEquals(listOf(JobKind.UPDATE), jobs("com.waze").map { it.kind })
        assertEquals(listOf<JobState>(), jobs(app.packageName))

        byTag("dialog_confirm").click()
        val self = jobs(app.packageName).singleOrNull() ?: throw AssertionError("no store job: ${graph.installs.state.value} ${screenTexts()}")
        // Confirming queues the store's job as a self update after Waze's, so its id is higher.
        assertTrue(self.selfUpdate && self.kind == JobKind.UPDATE && self.id > jobs("com.waze").single().id)
    }

    @Test
    @Config(shadows = [ClearingPackageManager::class])
    fun clearDataAsksClearsRegrantsAndReports() {
        // The flag is static and keeps its value between tests, so it is set here before the first
        // clear.
        ClearingPackageManager.succeeds = true
        val fine = "android.permission.ACCESS_FINE_LOCATION"
        val pkg = "org.triplog.car" // grants location and storage
        // Trip Log requests fine location with flags 0, so it starts without the grant that
        // clearing its data is later checked to restore.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = 17
            versionName = "1.7"
            requestedPermissions = arrayOf(fine)
            requestedPermissionsFlags = intArrayOf(0)
            applicationInfo = ApplicationInfo().apply { packageName = pkg; uid = 10_077 }
        })
        launchStore()
        awaitUntil(what = "the Trip Log tile") { findTag("tile_$pkg") != null }
        byTag("tile_$pkg").click()
        byTag("detail_clear_data").click()
        assertEquals("Clear data of Trip Log?", dialog()?.first)
        assertEquals(PackageManager.PERMISSION_DENIED, app.packageManager.checkPermission(fine, pkg))
        byTag("dialog_confirm").click()
        awaitUntil(what = "the result") { dialog()?.first != "Clear data of Trip Log?" && dialog() != null }
        assertEquals("Trip Log cleared" to "The data of Trip Log was deleted.", dialog())
        // The shadow records each package whose data was cleared; exactly one clear happened.
        assertEquals(listOf(pkg), (shadowOf(app.packageManager) as ShadowApplicationPackageManager).clearedApplicationUserDataPackages)
        assertEquals(PackageManager.PERMISSION_GRANTED, app.packageManager.checkPermission(fine, pkg))

        byTag("dialog_close").click()
        // From here the observer hears failure, and the dialog reports the system's refusal.
        ClearingPackageManager.succeeds = false
        byTag("detail_clear_data").click()
        byTag("dialog_confirm").click()
        awaitUntil(what = "the failure") { dialog()?.first == "Could not clear Trip Log" }
        assertEquals("Error: system refused", dialog()?.second)

        // Not reachable from the screen (no Clear button then), answered by the graph all the same.
        val waze = graph.catalog.state.value.catalog!!.find("com.waze")!!
        // Waze is not installed in this test, so the graph answers NotInstalled. The store's own
        // package gets RefusedSelf instead.
        assertEquals(ClearResult.NotInstalled("com.waze"), runBlocking { graph.clearData(waze) })
        assertEquals(ClearResult.RefusedSelf, runBlocking { graph.clearData(waze.copy(packageName = app.packageName)) })
    }
}

/** The platform's answer to a data clear, which Robolectric never gives: the observer hears [succeeds]. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ClearingPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun clearApplicationUserData(packageName: String?, observer: IPackageDataObserver?) {
        // Calls the base method first so the package is recorded, then tells the observer the
        // outcome held in succeeds.
        super.clearApplicationUserData(packageName, observer)
        observer?.onRemoveCompleted(packageName, succeeds)
    }

    companion object {
        /**
         * Static, so the test can switch the answer between clears without reaching the shadow
         * instance.
         */
        @JvmStatic var succeeds = true
    }
}
