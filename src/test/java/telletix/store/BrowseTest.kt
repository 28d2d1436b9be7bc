package telletix.store

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 1: the app list shows the cached catalog at start, each app as new / installed / update. */
class BrowseTest : StoreTest() {
    @Test fun cachedCatalogIsListedAtStartWithEachAppsState() {
        runBlocking { assertNull(graph.catalog.refresh()) } // an earlier run stored the catalog
        newGraph() // the store starts again, now with no network
        stopStandIns()
        installPackage("com.waze", 1041000, "4.104.0")
        installPackage("net.roadradio.player", 30, "3.0")

        launchStore()
        awaitUntil(what = "the cached list") { findTag("tile_org.triplog.car") != null }

        assertEquals(listOf("Home app", "MioConnect"), byTag("tile_telletix.home").texts().take(2))
        assertEquals("Install", byTag("action_telletix.home").texts().first())
        assertEquals(listOf("Waze", "v4.104.0", "Open"), byTag("tile_com.waze").texts().takeLast(3))
        assertEquals(listOf("Road Radio", "To v3.2", "Update"), byTag("tile_net.roadradio.player").texts().takeLast(3))
        assertEquals(listOf("Trip Log", "0,0 MB", "Install"), byTag("tile_org.triplog.car").texts().takeLast(3))
        awaitUntil(what = "the offline banner") { findTag("banner")?.texts()?.single()?.startsWith("Offline.") == true }
    }
}
