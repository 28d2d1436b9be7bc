package telletix.store

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import telletix.store.install.InstallError
import telletix.store.setup.SetupPhase
import telletix.stubs.OptService

/** Job 9, the setup wizard, from the Setup screen of the running store. */
class SetupFlowTest : StoreTest() {

    private val plan = listOf("com.waze", "net.roadradio.player", "org.triplog.car", "telletix.home")

    private fun catalogLoaded() = awaitUntil(what = "catalog") { graph.catalog.state.value.items.size == 4 }

    @Test
    fun wifiGateThenThePlanInInstallOrderThenStartMeetsTheLicence() {
        wifi(false)
        launchStore()
        catalogLoaded()
        byTag("nav_setup").click()
        assertNotNull(findTag("wifi_gate"))
        byTag("btn_wifi_open").click()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // As where the network callback can't be had: only the recheck sees the car join the Wi-Fi.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.toList().forEach(cm::unregisterNetworkCallback)
        wifi(true)
        settle()
        assertNotNull("gate until rechecked", findTag("wifi_gate"))
        byTag("btn_wifi_recheck").click()
        assertNull(findTag("wifi_gate"))
        val cards = nodes().filter { it.tag?.startsWith("bundle_") == true && it.tag != "bundle_grid" }
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        assertEquals(plan.map { "bundle_$it" }, cards.map { it.tag })

        // The store's own install path asks the licence server first, which refuses: the first app
        // fails with its refusal, no retry, and the screen offers a retry.
        byTag("btn_setup").click()
        awaitUntil(what = "setup failure") { findTag("setup_error") != null }
        val s = graph.setup.state.value
        assertEquals(SetupPhase.FAILED, s.phase)
        assertEquals("com.waze" to InstallError.DownloadRefused("not_licensed"), s.failed!!.item.app.packageName to s.failed!!.error)
        assertNotNull(findTag("btn_setup_retry"))
    }

    @Test
    fun owedOptimizeRunsThroughMioConnectAndDoneOpensItOnlyWithTheStoreInFront() {
        // Every app is installed, but their optimize is still owed from an earlier run.
        installPackage("com.waze", 1041000)
        installPackage("net.roadradio.player", 32)
        installPackage("org.triplog.car", 17)
        OptService.register(app, 241, "2.4.1")
        app.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().putBoolean("opt_pending", true).commit()
        wifi(true)
        val store = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = store.get()
        catalogLoaded()
        byTag("nav_setup").click()

        // Start, and the driver leaves the store before the run ends: MioConnect is not pulled over.
        byTag("btn_setup").config[SemanticsActions.OnClick].action!!.invoke()
        store.pause()
        awaitUntil(what = "setup done") { graph.setup.state.value.phase == SetupPhase.DONE }
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(false, graph.setup.state.value.optIncomplete)

        // Back in the store: the done panel opens MioConnect by its launch intent.
        store.resume()
        settle()
        byTag("btn_open_mio").click()
        assertEquals(OptService.LAUNCHER, shadowOf(app).nextStartedActivity.component)

        // Another owed run while the store is in front ends by opening MioConnect itself.
        app.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().putBoolean("opt_pending", true).commit()
        graph.setup.start()
        awaitUntil(what = "MioConnect opened") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(OptService.LAUNCHER, shadowOf(app).nextStartedActivity.component)
    }
}
