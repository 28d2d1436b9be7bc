/*
 * Drives the refresh button against served catalogs and checks what each outcome leaves in the
 * catalog state, the stored file, the banner and the dialog. Every refresh step waits through the
 * refresh helper before its assertions.
 */
package telletix.store

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 2: refresh the catalog from the screen; every refusal keeps the catalog already stored. */
class CatalogRefreshTest : StoreTest() {
    private val state get() = graph.catalog.state.value

    /**
     * Waits until refreshing is over and lastRefreshMillis differs from its value before the
     * click. Each call, refusals included, therefore expects the timestamp to move.
     */
    private fun refresh() {
        val before = state.lastRefreshMillis
        byTag("btn_refresh").click()
        awaitUntil(what = "the refresh") { !state.refreshing && state.lastRefreshMillis != before }
    }

    private fun bannerText() = byTag("banner").texts().single()

    @Test fun refreshVerifiesAndStoresTheNewCatalog() {
        launchStore() // the start refreshes
        awaitUntil(what = "the first catalog") { findTag("tile_com.waze") != null }
        val v2 = sample(2) { it.replace("\"Trip Log\"", "\"Trip Log Pro\"") }
        serve(v2)

        refresh()
        awaitUntil(what = "the new catalog") { "Trip Log Pro" in byTag("tile_org.triplog.car").texts() }
        assertNull(state.error)
        assertEquals(2L, state.catalog!!.seq)
        // The file on disk holds exactly the bytes that were served.
        assertArrayEquals(v2, File(app.filesDir, "catalog/catalog.json").readBytes())
    }

    @Test fun refusalsKeepTheStoredCatalog() {
        serve(sample(5))
        launchStore()
        awaitUntil(what = "catalog 5") { state.catalog?.seq == 5L && findTag("tile_com.waze") != null }

        // Signed with another key, this refusal comes as a dialog rather than a banner, and the
        // dialog is closed before the next step.
        serve(sample(6), foreignKey = true)
        refresh()
        awaitUntil(what = "the signature dialog") { findTag("dialog") != null }
        assertEquals(listOf("Catalog rejected", "The catalog signature is invalid."),
            byTag("dialog").texts().take(2))
        byTag("dialog_close").click()

        // Seq 4 below the stored 5 is a rollback; the message gives the received number before the
        // stored one.
        serve(sample(4))
        refresh()
        assertEquals("Older catalog refused (seq 4, have 5).", bannerText())

        serve(sample(5) { it.replace("\"Trip Log\"", "\"Trip Log Pro\"") })
        refresh()
        assertEquals("Catalog seq 5 was reused with other content.", bannerText())

        // Moving one file URL to a host outside the allowed list fails validation, and the banner
        // carries the detail naming the field.
        serve(sample(6) { it.replace("release-assets.githubusercontent.com/telletix-sample/waze", "evil.example/waze") })
        refresh()
        assertEquals("Invalid catalog: apps[1].files[0].url host is not allowed", bannerText())

        stopStandIns()
        refresh()
        assertTrue(bannerText(), bannerText().startsWith("Offline. Showing the catalog from "))

        // After every refusal and the offline attempt, catalog 5 with its original Trip Log entry
        // is still the one shown.
        assertEquals(5L, state.catalog!!.seq)
        assertEquals(listOf("Trip Log", "0,0 MB", "Install"), byTag("tile_org.triplog.car").texts().takeLast(3))
        assertNull(findTag("dialog"))
    }

    /**
     * With Wi-Fi off and nothing served, the start refresh fails and leaves no catalog. Turning
     * Wi-Fi on alone brings the list, with no button pressed.
     */
    @Test fun wifiReconnectRefreshesAMissingCatalog() {
        wifi(false)
        stopStandIns()
        launchStore()
        awaitUntil(what = "the failed start refresh") { state.error != null }
        byTag("btn_wifi_open_empty") // the empty list offers the Wi-Fi settings

        serve()
        wifi(true)
        awaitUntil(what = "the list after reconnecting") { findTag("tile_com.waze") != null }
        assertNull(state.error)
    }
}
