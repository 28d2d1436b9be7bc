package telletix.store.setup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import telletix.store.StoreTest
import telletix.store.app
import telletix.store.awaitUntil
import telletix.store.catalog.AppItem
import telletix.store.catalog.AppState
import telletix.store.catalog.PackageManagerInstalledApps
import telletix.store.core.Logger
import telletix.store.install.InstallError
import telletix.store.install.InstallManager
import telletix.store.net.NetError
import telletix.store.net.NetException

/**
 * The setup run as the program joins it (SetupController over ManagerRunner over InstallManager,
 * optimizing through MessengerOptimizer), with install steps behind the licence.
 */
class SetupRunTest : StoreTest() {

    @Test
    fun installsInOrderRetriesThenOptimizesAfterTheParkWait() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The setup's runs have a scope of their own, to see a run end: it still winds down after showing FAILED.
        val runs = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val mio = ScriptedOptService(app, notParked = 1, held = true)
            val home = catalogApp("telletix.home", 241)
            val waze = catalogApp("com.waze", 5)
            val trip = catalogApp("org.triplog.car", 17, "com.waze")
            val radio = catalogApp("net.roadradio.player", 32)
            val apps = listOf(home, trip, radio, waze)
            val installed = PackageManagerInstalledApps(app.packageManager)
            val items = { apps.map { AppItem(it, installed.get(it.packageName), AppState.of(installed.get(it.packageName)?.versionCode, it.versionCode)) } }
            // Waze's first download is cut off (I/O: retried); Road Radio's first is refused (not retried).
            val steps = PackageSteps(mapOf(
                "com.waze" to listOf(InstallError.Network(NetException(NetError.IO))),
                "net.roadradio.player" to listOf(InstallError.DownloadRefused("locked")),
            ))
            var done = 0
            val setup = SetupController(
                runs, ManagerRunner(InstallManager(scope, steps, app.packageName)), items, app.packageName,
                optimizer = MessengerOptimizer(app, Logger.NONE), optRetryMs = 500, retryDelayMs = { 0L },
                onSetupDone = { done++ },
            )

            setup.start()
            awaitUntil(what = "failure") { setup.state.value.phase == SetupPhase.FAILED && runs.coroutineContext.job.children.none { it.isActive } }
            val failed = setup.state.value
            assertEquals(listOf(StepStatus.DONE, StepStatus.DONE, StepStatus.FAILED, StepStatus.PENDING), failed.steps.map { it.status })
            assertEquals(InstallError.DownloadRefused("locked"), failed.failed!!.error)
            assertEquals(listOf("com.waze", "org.triplog.car"), steps.installs)
            assertEquals(2 to 1, steps.downloads.count { it == "com.waze" } to steps.downloads.count { it == "net.roadradio.player" })
            // The download-ahead window reached Home while the first apps installed.
            assertTrue("telletix.home" in steps.downloads)

            // Retry: what is installed is skipped; then MioConnect is asked, answers "not parked",
            // and the whole plan is sent again after the wait (held until the wait is seen).
            setup.start()
            awaitUntil(what = "park wait") { setup.state.value.waitPark && mio.requests.size == 2 }
            assertEquals(SetupPhase.OPTIMIZING, setup.state.value.phase)
            mio.release()
            awaitUntil(what = "done") { setup.state.value.phase == SetupPhase.DONE }
            val order = listOf("com.waze", "org.triplog.car", "net.roadradio.player", "telletix.home")
            assertEquals(order, steps.installs)
            assertEquals(listOf(order, order), mio.requests)
            val s = setup.state.value
            assertEquals(List(4) { StepStatus.DONE }, s.steps.map { it.status })
            assertFalse(s.optIncomplete || s.waitPark)
            assertEquals(1, done)
        } finally {
            scope.cancel()
            runs.cancel()
        }
    }
}
