/*
 * Drives the uninstall button on an app's detail page from start to finish. Each test opens the
 * detail from the list and taps uninstall, then acts as the platform by answering the status
 * receiver that the store handed to PackageInstaller. The tests cover a confirmed removal, a
 * refusal and a success that left the package in place, each with its own outcome on screen. They
 * also check that the store refuses to remove its own package.
 */
package telletix.store

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import telletix.store.install.EnqueueResult

/** Job 6: uninstall from the detail through PackageInstaller; the store refuses to uninstall itself. */
class UninstallTest : StoreTest() {
    /**
     * The status receiver of the request answered last, compared by identity, so a second
     * uninstall in the same test waits for a new request instead of reusing the first one's
     * receiver.
     */
    private var answered: IntentSender? = null

    /** Waits for the store's next uninstall request of [pkg] and answers it as the platform would. */
    private fun answerUninstall(pkg: String, status: Int, removed: Boolean) {
        val installer = shadowOf(app.packageManager.packageInstaller)
        var sender: IntentSender? = null
        awaitUntil(what = "the uninstall request") { installer.getLastUninstalledStatusReceiver(pkg).also { sender = it }.let { it != null && it !== answered } }
        answered = sender
        // The package goes before the status is sent, so the store already sees the outcome when
        // the status arrives. With removed false, a success status meets a package that is still
        // installed.
        if (removed) shadowOf(app.packageManager).removePackage(pkg)
        sender!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
    }

    private fun openDetail(pkg: String) {
        launchStore()
        awaitUntil(what = "the list") { findTag("tile_$pkg") != null }
        byTag("tile_$pkg").click()
    }

    @Test fun uninstallFromTheDetailRemovesTheApp() {
        installPackage("com.waze", 1041000, "4.104.0")
        openDetail("com.waze")

        byTag("detail_uninstall").click()
        answerUninstall("com.waze", PackageInstaller.STATUS_SUCCESS, removed = true)
        awaitUntil(what = "the app shown as not installed") { findTag("detail_primary")?.texts() == listOf("Install") }
        assertNull(findTag("detail_uninstall"))
        assertNull(findTag("dialog"))
    }

    @Test fun refusedUninstallsEndInTheirDialog() {
        installPackage("com.waze", 1041000, "4.104.0")
        openDetail("com.waze")

        byTag("detail_uninstall").click()
        answerUninstall("com.waze", PackageInstaller.STATUS_PENDING_USER_ACTION, removed = false)
        awaitUntil(what = "the denied dialog") { findTag("dialog") != null }
        assertEquals("The store may not uninstall apps on this car.", byTag("dialog_body").texts().single())
        byTag("dialog_close").click()

        // A success status while the package is still there is not believed.
        byTag("detail_uninstall").click()
        answerUninstall("com.waze", PackageInstaller.STATUS_SUCCESS, removed = false)
        awaitUntil(what = "the failed dialog") { findTag("dialog") != null }
        assertEquals("Uninstall failed: package still installed", byTag("dialog_body").texts().single())
    }

    @Test fun theStoreRefusesToUninstallItself() {
        serve(sample { it.replace("\"com.waze\"", "\"${app.packageName}\"") })
        openDetail(app.packageName)

        // byTag throws when the node is missing, so this line alone asserts that the primary
        // button is shown.
        byTag("detail_primary") // installed (as the test's own package), yet
        assertNull(findTag("detail_uninstall"))
        assertNull(findTag("detail_clear_data"))
        // Calling the manager directly is refused too, and it leaves no job behind for the
        // package.
        assertEquals(EnqueueResult.REFUSED_SELF_UNINSTALL, graph.installs.uninstall(app.packageName, "Store"))
        assertNull(graph.installs.state.value.jobFor(app.packageName))
    }
}
