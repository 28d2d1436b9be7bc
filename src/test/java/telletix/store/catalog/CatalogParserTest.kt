/*
 * Edits the sample catalog as text and feeds it to CatalogParser. Each edit in the first test must
 * make parse throw CatalogFormatException whose message names the faulty path. The edits in the
 * second test touch only optional fields, so parsing still succeeds and the bad values are dropped
 * or filtered.
 */
package telletix.store.catalog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import telletix.store.sample

/** The parser's rules: a broken entry refuses the catalog, bad optional fields are dropped. */
class CatalogParserTest {
    /**
     * Gives null when the edited catalog parses and the exception's message otherwise, so both a
     * wrong message and an accepted catalog fail the assertEquals calls below.
     */
    private fun refusal(edit: (String) -> String): String? =
        try { CatalogParser.parse(sample(edit = edit)); null } catch (e: CatalogFormatException) { e.message }

    @Test fun brokenEntriesRefuseTheCatalog() {
        val waze = "https://release-assets.githubusercontent.com/telletix-sample/waze"
        assertEquals("apps[1].files[0].url must be https", refusal { it.replace(waze, "http://release-assets.githubusercontent.com/w") })
        // The allowed host is rejected when a port or user info comes with it, just as a plain
        // http URL is.
        assertEquals("apps[1].files[0].url host is not allowed", refusal { it.replace(waze, "https://github.com:8443/w") })
        assertEquals("apps[1].files[0].url host is not allowed", refusal { it.replace(waze, "https://user@github.com/w") })
        assertEquals("apps[2].package is invalid", refusal { it.replace("net.roadradio.player", "roadradio") })
        assertEquals("apps[3].files[1].name is duplicated", refusal { it.replace("split_config.apk", "base.apk") })
        assertEquals("apps[3].files[1].name is not a plain .apk file name", refusal { it.replace("split_config.apk", "x/base.apk") })
        assertEquals("duplicate packages: [com.waze]", refusal { it.replace("net.roadradio.player", "com.waze") })
        assertEquals("schema must be 1, got 2", refusal { it.replace("\"schema\": 1", "\"schema\": 2") })
        // replaceFirst changes only the first "seq": 1, which is the one that sample() has just
        // written.
        assertEquals("seq must be >= 1", refusal { it.replaceFirst(Regex("\"seq\": 1"), "\"seq\": 0") })
    }

    @Test fun badOptionalFieldsAreDropped() {
        val cat = CatalogParser.parse(sample { s ->
            s.replace("https://raw.githubusercontent.com/telletix-sample/icons/waze.png", "https://evil.example/waze.png")
                .replace("\"Internet radio for the road.\"", "\" \"")
                .replace("\"com.waze\"\n      ]", "\"com.waze\", \"9bad\"]")
                .replace("\"location\",\n        \"storage\"", "\"location\", \"camera\", \"location\", \"storage\"")
        })
        // Destructuring takes the first four apps in catalog order.
        val (home, waze, radio, trip) = cat.apps
        assertEquals("https://raw.githubusercontent.com/telletix-sample/icons/mioconnect.png", home.iconUrl)
        assertNull(waze.iconUrl)
        assertNull(radio.description)
        // The invalid package name is removed from deps. The repeated grant keeps one copy, and
        // the unknown grant goes to ignoredGrants instead of refusing the catalog.
        assertEquals(listOf("com.waze"), trip.deps)
        assertEquals(listOf(Grant.LOCATION, Grant.STORAGE), trip.grants)
        assertEquals(listOf("camera"), trip.ignoredGrants)
    }
}
