/*
 * On a package-replaced broadcast, reads the target version code and arming time stored by
 * SelfUpdateRelaunch.arm and wipes that preference file. It reopens the main activity only when
 * SelfUpdateRelaunch.shouldRelaunch accepts the installed version and the arming age.
 */
package telletix.store.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import telletix.store.MainActivity
import telletix.store.core.AndroidLogger

/**
 * Relaunches the store once a store self-update finishes installing.
 *
 * The new version receives [Intent.ACTION_MY_PACKAGE_REPLACED] when it starts. "Arm"
 * (see SelfUpdateRelaunch) records what is being installed before the commit, and this
 * receiver acts on the replacement once the installed build has reached the target.
 */
class SelfUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val prefs = context.getSharedPreferences(SelfUpdateRelaunch.PREFS, Context.MODE_PRIVATE)
        // A missing key reads as 0, which shouldRelaunch treats as never armed.
        val target = prefs.getLong(SelfUpdateRelaunch.KEY_TARGET, 0L)
        val armedAt = prefs.getLong(SelfUpdateRelaunch.KEY_AT, 0L)
        // Clear before deciding so nothing can ever relaunch us more than once.
        prefs.edit().clear().commit()

        // The version code is read after the replacement, so it belongs to the newly installed
        // build.
        val installed = context.packageManager
            .getPackageInfo(context.packageName, 0)
            .longVersionCode
        val log = AndroidLogger()
        if (!SelfUpdateRelaunch.shouldRelaunch(target, armedAt, installed, System.currentTimeMillis())) {
            log.i("self-update relaunch skipped (target=$target installed=$installed)")
            return
        }
        log.i("self-update done ($installed); reopening the store")
        val launch = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launch)
    }
}
