/*
 * The start, not a test: runs the store here, doing only the host's part. It starts the hosts'
 * stand-ins (StandIns: the catalog, licence and file hosts on 127.0.0.1:443; MioConnect's
 * OptService and launcher; the car through ShadowCar; the depot's Wi-Fi), creates the real
 * MainActivity under Robolectric, lets it refresh its catalog from the catalog stand-in, prints
 * the texts on screen top to bottom and ends. Run by the Maven profile "start" (the plain
 * `mvn test` leaves it out):
 *   mvn -B -q -Pstart test [-Dcatalog=stubs/sample/catalog.json] [-Dfiles=stubs/sample/files]
 */
package telletix.stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import telletix.store.MainActivity
import telletix.store.StoreGraph

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class Start {
    @Test
    fun start() {
        val catalog = File(arg("catalog") ?: "stubs/sample/catalog.json")
        val files = File(arg("files") ?: "stubs/sample/files")
        StandIns(catalog.readBytes(), files).use {
            val app = RuntimeEnvironment.getApplication()
            DepotWifi.connect(app)
            OptService.register(app)
            // Frames come as the main looper's clock runs, so timed UI (a dialog's countdown) keeps
            // time with it as on a head unit.
            ShadowChoreographer.setPaused(true)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            val state = StoreGraph.get(app).catalog.state
            val deadline = System.currentTimeMillis() + 30_000
            while (state.value.let { it.refreshing || it.lastRefreshMillis == null } && System.currentTimeMillis() < deadline) {
                settle(50)
                Thread.sleep(20)
            }
            // What the refresh set going (icon loads) lands: frames until the screen has been still
            // for a second, at most 10 s.
            var shown = screenText()
            var stillSince = System.currentTimeMillis()
            while (System.currentTimeMillis() - stillSince < 1_000 && System.currentTimeMillis() < deadline + 10_000) {
                settle(20)
                Thread.sleep(50)
                screenText().let { if (it != shown) { shown = it; stillSince = System.currentTimeMillis() } }
            }
            println(shown)
        }
    }

    private fun arg(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }
}
