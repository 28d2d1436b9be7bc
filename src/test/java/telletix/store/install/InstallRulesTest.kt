/*
 * Tests the rule objects an install rests on, run under Robolectric. HashCheck matches downloaded
 * files against catalog entries and deletes them on failure. SignerRules checks an archive's
 * facts, an installed copy's signer and the SDK level. GrantPlan turns grants into actions, and
 * autoRetries gives each InstallError its retry budget. SelfUpdateRelaunch decides a relaunch, and
 * toUiText maps errors to string resources. Only the hash test touches disk, through temp files,
 * and only the text test needs the application's resources.
 */
package telletix.store.install

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogFile
import telletix.store.catalog.Grant
import telletix.store.catalog.GrantAction
import telletix.store.core.Hashing
import telletix.store.net.NetError
import telletix.store.net.NetException

/** The rules an install rests on: file checks, signer rules, grant plan, retries and error texts. */
@RunWith(RobolectricTestRunner::class)
class InstallRulesTest {
    /**
     * Two distinct 64-character values used as signer digests and hashes; app() declares a as the
     * expected signer, so b always plays the mismatch.
     */
    private val a = "a".repeat(64)
    private val b = "b".repeat(64)

    /**
     * Catalog entry for org.maps at versionCode 12 signed by a; only the files and minSdk vary
     * between tests, the remaining fields stay empty or null.
     */
    private fun app(files: List<CatalogFile> = emptyList(), minSdk: Int? = null) =
        CatalogApp("Maps", "org.maps", 12, "1.2", files, a, emptyList(), emptyList(), null, null, minSdk)

    @Test
    fun hashCheckComparesNamesThenSizeThenSha_andDeletesEveryFileOnFailure() {
        val dir = Files.createTempDirectory("hash").toFile().apply { deleteOnExit() }
        // Writes the bytes and records their real SHA-256 and length, so an entry built from the
        // file matches it unless a field is overridden.
        fun file(name: String, bytes: String) =
            DownloadedFile(name, File(dir, name).apply { writeText(bytes) }, Hashing.sha256Hex(bytes.toByteArray()), bytes.length.toLong())
        val one = file("base.apk", "base")
        val two = file("split.apk", "split")
        // Size and sha default to the file's own, so overriding one argument makes exactly that
        // field wrong.
        fun entry(f: DownloadedFile, size: Long = f.size, sha: String = f.sha256) = CatalogFile(f.name, "https://github.com/${f.name}", sha, size)

        // Same files in the same order as the entries: no error.
        assertNull(HashCheck.firstError(app(listOf(entry(one), entry(two))), listOf(one, two)))
        // Same names in another order: refused, not zipped against the wrong entries.
        assertEquals(-1, (HashCheck.firstError(app(listOf(entry(two), entry(one))), listOf(one, two)) as InstallError.InstallFailed).status)
        // Wrong in both size and hash: the size is reported.
        assertEquals(
            InstallError.SizeMismatch("split.apk", 6, 5),
            HashCheck.firstError(app(listOf(entry(one), entry(two, 6, b))), listOf(one, two)),
        )
        // Sizes are right and only split.apk's hash is wrong, so verify gets as far as the hash
        // comparison.
        val bad = app(listOf(entry(one), entry(two, sha = b)))
        try {
            // verify throws an InstallException carrying the same error firstError reports:
            // ShaMismatch(name, expected, actual).
            HashCheck.verify(bad, listOf(one, two))
            fail("verify passed a wrong hash")
        } catch (e: InstallException) {
            assertEquals(InstallError.ShaMismatch("split.apk", b, two.sha256), e.error)
        }
        // On failure every downloaded file is deleted, including base.apk, which matched.
        assertFalse("a file that matched stays behind", one.file.exists())
        assertFalse(two.file.exists())
    }

    @Test
    fun signerRulesCheckInOrder_onTheExactSignerSet() {
        val app = app()
        // Without facts, the archive is reported as InvalidApk under its file name.
        assertEquals(InstallError.InvalidApk("base.apk"), SignerRules.checkArchive(app, "base.apk", null))
        // Package is checked before version, version must match exactly (newer too).
        assertEquals(InstallError.PackageMismatch("org.maps", "org.other"), SignerRules.checkArchive(app, "base.apk", ApkFacts("org.other", 13, listOf(b))))
        // The catalog says 12, so a newer 13 is refused just like an older one.
        assertEquals(InstallError.VersionMismatch(12, 13), SignerRules.checkArchive(app, "base.apk", ApkFacts("org.maps", 13, listOf(a))))
        // The actual signers are joined with commas; [a, b] contains a but is not exactly {a}, so
        // it fails.
        assertEquals(InstallError.SignerMismatch(a, "$a,$b"), SignerRules.checkArchive(app, "base.apk", ApkFacts("org.maps", 12, listOf(a, b))))
        // An empty signer list is shown as "-".
        assertEquals(InstallError.SignerMismatch(a, "-"), SignerRules.checkArchive(app, "base.apk", ApkFacts("org.maps", 12, emptyList())))
        // [a, a] is the set {a}, so duplicates pass.
        assertNull(SignerRules.checkArchive(app, "base.apk", ApkFacts("org.maps", 12, listOf(a, a))))

        // Nothing installed means nothing to compare; for an installed copy only the signer
        // matters, not its older version 3.
        assertNull(SignerRules.checkInstalled(app, null))
        assertNull(SignerRules.checkInstalled(app, ApkFacts("org.maps", 3, listOf(a))))
        assertEquals(InstallError.InstalledSignerMismatch(a, b), SignerRules.checkInstalled(app, ApkFacts("org.maps", 3, listOf(b))))

        // minSdk null accepts any SDK; equal to the device passes, and one above gives
        // Incompatible(required, device).
        assertNull(SignerRules.checkSdk(app, 35))
        assertNull(SignerRules.checkSdk(app(minSdk = 35), 35))
        assertEquals(InstallError.Incompatible(36, 35), SignerRules.checkSdk(app(minSdk = 36), 35))
    }

    @Test
    fun grantPlanSkipsOnlyRuntimePermissionsTheAppDoesNotRequest() {
        val fine = "android.permission.ACCESS_FINE_LOCATION"
        // LOCATION is listed twice but yields a single step. Only runtime permissions are filtered
        // by the requested set, so the app op, the idle whitelist and BACKGROUND's app op stay in
        // order.
        val plan = GrantPlan.plan(listOf(Grant.LOCATION, Grant.OVERLAY, Grant.LOCATION, Grant.BACKGROUND), setOf(fine))
        assertEquals(
            listOf(
                GrantAction.RuntimePermission(fine),
                GrantAction.AppOp("OP_SYSTEM_ALERT_WINDOW"),
                GrantAction.DeviceIdleWhitelist,
                GrantAction.AppOp("OP_RUN_IN_BACKGROUND"),
            ),
            plan.steps.map { it.action },
        )
        // Coarse location is not requested, so it is moved into notRequested with its grant rather
        // than planned.
        assertEquals(listOf(PlannedGrant(Grant.LOCATION, GrantAction.RuntimePermission("android.permission.ACCESS_COARSE_LOCATION"))), plan.notRequested)
    }

    @Test
    fun autoRetriesOnlyForTransientNetworkErrorsAndFileMismatches() {
        // An HTTP_STATUS network error with an optional status code.
        fun http(status: Int?) = InstallError.Network(NetException(NetError.HTTP_STATUS, "u", status))
        // Expected budgets: I/O and HTTP 503, 408 and 429 get 3; other statuses, a missing status
        // and a refused host get 0; size or hash mismatches get 1; the rest get 0.
        val cases = mapOf(
            InstallError.Network(NetException(NetError.IO, "u")) to 3,
            http(503) to 3, http(408) to 3, http(429) to 3, http(404) to 0, http(null) to 0,
            InstallError.Network(NetException(NetError.HOST_NOT_ALLOWED, "u")) to 0,
            InstallError.SizeMismatch("f", 1, 2) to 1,
            InstallError.ShaMismatch("f", a, b) to 1,
            InstallError.Timeout to 0,
            InstallError.DownloadRefused("not_licensed") to 0,
            InstallError.InstalledSignerMismatch(a, b) to 0,
        )
        // Comparing whole maps shows every wrong budget in one failure.
        assertEquals(cases, cases.mapValues { it.key.autoRetries() })
    }

    @Test
    fun selfUpdateRelaunchOnlyForARecentArmingWhoseTargetIsReached() {
        val armed = 1_000_000L
        assertTrue(SelfUpdateRelaunch.shouldRelaunch(7, armed, 7, armed + 600_000))
        // A newer build 8 counts as reaching target 7, and an age of exactly MAX_AGE_MS still
        // passes, so MAX_AGE_MS + 1 is the first stale value.
        assertTrue(SelfUpdateRelaunch.shouldRelaunch(7, armed, 8, armed + SelfUpdateRelaunch.MAX_AGE_MS))
        assertFalse(SelfUpdateRelaunch.shouldRelaunch(7, armed, 6, armed + 1)) // not the new build
        assertFalse(SelfUpdateRelaunch.shouldRelaunch(0, 0, 7, armed)) // never armed
        assertFalse(SelfUpdateRelaunch.shouldRelaunch(7, armed, 7, armed + SelfUpdateRelaunch.MAX_AGE_MS + 1)) // stale
        assertFalse(SelfUpdateRelaunch.shouldRelaunch(7, armed, 7, armed - 1)) // clock went back
    }

    /** Every error becomes a text through the real strings (format arguments as the strings expect). */
    @Test
    fun everyInstallErrorFormatsItsText() {
        val ctx = RuntimeEnvironment.getApplication()
        // Resolves the UiText through getString with its args spread as varargs, as the app
        // formats them.
        fun text(e: InstallError) = e.toUiText().let { ctx.getString(it.id, *it.args.toTypedArray()) }
        // One value per variant; DownloadRefused and InstallFailed appear twice because their text
        // depends on the reason or message.
        val all = listOf(
            InstallError.NoVin, InstallError.Network(NetException(NetError.HTTP_STATUS, "u", 503)),
            InstallError.ShaMismatch("base.apk", a, b), InstallError.SizeMismatch("base.apk", 10, 9),
            InstallError.SignerMismatch(a, b), InstallError.InstalledSignerMismatch(a, b),
            InstallError.PackageMismatch("x.y", "x.z"), InstallError.VersionMismatch(12, 13),
            InstallError.Incompatible(36, 35), InstallError.Storage(null), InstallError.Timeout,
            InstallError.DownloadRefused("locked"), InstallError.DownloadRefused("not_licensed"),
            InstallError.InstallFailed(-1, " "), InstallError.InstallFailed(1, "boom"),
            InstallError.UninstallFailed(3, null), InstallError.SilentInstallDenied,
            InstallError.SilentUninstallDenied, InstallError.InvalidApk("base.apk"), InstallError.Cancelled,
        )
        // Formatting every entry first makes any variant whose arguments don't fit its string
        // throw here, even those not checked below.
        val texts = all.associateWith(::text)
        assertEquals("Server error (HTTP 503).", texts[all[1]])
        assertEquals("base.apk size mismatch: expected 10 bytes, got 9.", texts[all[3]])
        // The installed signer is cut to its first 16 characters plus an ellipsis.
        assertEquals("The installed app is signed by bbbbbbbbbbbbbbbb…. Uninstall it first.", texts[all[5]])
        assertEquals("Needs Android SDK 36; this car has SDK 35.", texts[all[8]])
        // A null storage detail leaves the text ending after the colon.
        assertEquals("Storage error: ", texts[all[9]])
        assertEquals("Licence locked.", texts[all[11]])
        assertEquals("Download refused: not_licensed", texts[all[12]])
        // A blank message falls back to the status form; UninstallFailed with a null message does
        // the same.
        assertEquals("Install failed (status -1).", texts[all[13]])
        assertEquals("Install failed: boom", texts[all[14]])
        assertEquals("Uninstall failed (status 3).", texts[all[15]])
    }
}
