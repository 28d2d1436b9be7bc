/*
 * Opens one installed app and one that is not installed, checking the facts, permission rows and
 * actions the detail screen shows for each. It also checks both ways of returning to the list.
 */
package telletix.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 3: tapping an app opens its detail (facts, permissions, actions); back returns to the list. */
class DetailTest : StoreTest() {
    @Test fun detailShowsFactsPermissionsAndActionsAndBackReturns() {
        installPackage("com.waze", 1041000, "4.104.0")
        launchStore()
        awaitUntil(what = "the list") { findTag("tile_com.waze") != null }

        byTag("tile_com.waze").click()
        val shown = screenTexts()
        assertTrue(shown.toString(), shown.containsAll(listOf("Waze 4.104.0", "4.104.0 (code 1041000)", "On this car",
            "4.104.0", "0,0 MB in 1 files", "Community navigation with live traffic.", "PERMISSIONS 3")))
        assertEquals(listOf("Location", "Microphone"), listOf("perm_location", "perm_microphone").map { byTag(it).texts().first() })
        assertEquals("Run in background", byTag("perm_background").texts().first())
        // Waze is installed at 1041000 and no update is offered, so the actions are Open, Clear
        // data and Uninstall.
        assertEquals(listOf("Open", "Clear data", "Uninstall"),
            listOf("detail_primary", "detail_clear_data", "detail_uninstall").map { byTag(it).texts().single() })

        // System back leaves the detail, so its back button is gone. The detail's own back button
        // is then tried from Trip Log, which is not installed and offers no Uninstall.
        back()
        assertNull(findTag("detail_back"))
        byTag("tile_org.triplog.car").click()
        assertEquals("Ready to install v1.7", byTag("headline").texts().single())
        assertEquals("Install", byTag("detail_primary").texts().single())
        assertNull(findTag("detail_uninstall"))
        byTag("detail_back").click()
        byTag("tile_com.waze")
    }
}
