/*
 * What the update tests share: the sample catalog served with a signer the tests hold (MioConnect
 * 241 is its one auto-update), telletix.home installed and signed on Robolectric's package manager,
 * and the platform installer's sessions held at commit so a test answers them as the platform would.
 */
package telletix.store.update

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import telletix.store.app
import telletix.store.awaitUntil
import telletix.store.core.Hashing
import telletix.store.sample
import telletix.store.serve
import telletix.stubs.OptService

const val HOME = "telletix.home"

/** The key the store, MioConnect and the catalog's apps are signed with here. */
val STORE_KEY = Signature("5ea1ed0f5ea1ed0f")

/** Serves the sample catalog naming [STORE_KEY] as the signer of its apps. */
fun serveHomeUpdate() = serve(sample { it.replace(Regex("\"signerSha256\": \"[0-9a-f]{64}\""), "\"signerSha256\": \"${Hashing.sha256Hex(STORE_KEY.toByteArray())}\"") })

/** Signs the installed [pkg] with [key]. */
fun signPackage(pkg: String, key: Signature) {
    @Suppress("DEPRECATION")
    shadowOf(app.packageManager).getInternalMutablePackageInfo(pkg).signatures = arrayOf(key)
}

/** MioConnect (the stand-in) installed at [versionCode], signed with [key], its APK at sourceDir. */
fun installHome(versionCode: Long, key: Signature = STORE_KEY) {
    if (runCatching { app.packageManager.getPackageInfo(HOME, 0) }.isFailure) OptService.register(app)
    shadowOf(app.packageManager).getInternalMutablePackageInfo(HOME).apply {
        longVersionCode = versionCode
        versionName = "v$versionCode"
        applicationInfo!!.sourceDir = File(app.filesDir, "home-$versionCode.apk").apply { writeText("MioConnect $versionCode") }.path
    }
    signPackage(HOME, key)
}

/** Lets [SignerCheck] read MioConnect [versionCode] signed with [key] from the APK at [path]. */
fun archiveInfo(path: File, versionCode: Long, key: Signature = STORE_KEY) =
    shadowOf(app.packageManager).setPackageArchiveInfo(path.path, android.content.pm.PackageInfo().apply {
        packageName = HOME
        longVersionCode = versionCode
        @Suppress("DEPRECATION")
        signatures = arrayOf(key)
    })

/**
 * Robolectric answers a commit at once, with no status (read as a failure); this holds the
 * session's status receiver until [answerInstall] answers it.
 */
@Implements(PackageInstaller.Session::class)
class HeldSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        held += statusReceiver
    }

    companion object {
        val held = CopyOnWriteArrayList<IntentSender>()
    }
}

/**
 * Waits for a committed session and answers it as the platform would: MioConnect [versionCode]
 * installed and success, or (not [ok]) a failure with nothing installed.
 */
fun answerInstall(versionCode: Long, ok: Boolean = true) {
    awaitUntil(what = "a committed install session") { HeldSession.held.isNotEmpty() }
    if (ok) installHome(versionCode)
    val status = if (ok) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE
    HeldSession.held.removeAt(0).sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
}
