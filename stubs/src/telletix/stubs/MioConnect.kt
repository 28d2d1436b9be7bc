/*
 * Stands in for MioConnect, the home app telletix.home, as the store reaches it: its OptService
 * (component telletix.home/telletix.home.apps.OptService, registered with Robolectric for binds
 * to that component) and its launch intent (a launcher activity in an installed telletix.home).
 * OptService speaks MessengerOptimizer's protocol: on WHAT_OPTIMIZE with "pkgs" it answers, per
 * package, WHAT_PROGRESS ("pkg", "index", "total", "result") and then WHAT_DONE ("ok", "failed",
 * "skipped", "stop"). Installed packages are compiled ("compiling", then "ok"), missing ones are
 * skipped ("skip-missing") and MioConnect itself is left to compile once it is not running
 * ("skip-self-running").
 */
package telletix.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.robolectric.Shadows.shadowOf

class OptService(private val pm: PackageManager) : Handler(Looper.getMainLooper()) {
    val messenger = Messenger(this)

    override fun handleMessage(msg: Message) {
        if (msg.what != WHAT_OPTIMIZE) return
        val to = msg.replyTo ?: return
        val pkgs = msg.data.getStringArrayList("pkgs").orEmpty()
        var ok = 0
        var skipped = 0
        pkgs.forEachIndexed { i, pkg ->
            val result = when {
                pkg == HOME -> "skip-self-running"
                !installed(pkg) -> "skip-missing"
                else -> {
                    to.send(progress(pkg, i, pkgs.size, "compiling"))
                    "ok"
                }
            }
            if (result == "ok") ok++ else skipped++
            to.send(progress(pkg, i, pkgs.size, result))
        }
        to.send(Message.obtain(null, WHAT_DONE).apply {
            data = Bundle().apply {
                putInt("ok", ok)
                putInt("failed", 0)
                putInt("skipped", skipped)
                putString("stop", "NONE")
            }
        })
    }

    private fun installed(pkg: String) =
        runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess

    private fun progress(pkg: String, index: Int, total: Int, result: String) =
        Message.obtain(null, WHAT_PROGRESS).apply {
            data = Bundle().apply {
                putString("pkg", pkg)
                putInt("index", index)
                putInt("total", total)
                putString("result", result)
            }
        }

    companion object {
        const val HOME = "telletix.home"
        val SERVICE = ComponentName(HOME, "telletix.home.apps.OptService")
        val LAUNCHER = ComponentName(HOME, "telletix.home.HomeActivity")
        const val WHAT_OPTIMIZE = 1
        const val WHAT_PROGRESS = 2
        const val WHAT_DONE = 3

        /**
         * Installs MioConnect [versionName] ([versionCode]) on Robolectric's package manager with
         * its launcher activity, and answers binds to its OptService.
         */
        fun register(context: Context, versionCode: Long = 240, versionName: String = "2.4.0"): OptService {
            val app = context.applicationContext
            val pm = shadowOf(app.packageManager)
            pm.installPackage(PackageInfo().apply {
                packageName = HOME
                this.versionName = versionName
                longVersionCode = versionCode
                applicationInfo = ApplicationInfo().apply { packageName = HOME }
            })
            pm.addActivityIfNotPresent(LAUNCHER)
            pm.addIntentFilterForActivity(LAUNCHER, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            pm.addServiceIfNotPresent(SERVICE)
            val service = OptService(app.packageManager)
            shadowOf(app as android.app.Application).setComponentNameAndServiceForBindServiceForIntent(
                Intent().setComponent(SERVICE), SERVICE, service.messenger.binder,
            )
            return service
        }
    }
}
