/*
 * Keeps a small preference record of a pending self-update and judges whether a later package
 * replacement completes it. arm writes the target version code and a timestamp before the commit,
 * and disarm wipes them. The receiver passes both values, the installed version and the current
 * time to shouldRelaunch.
 */
package telletix.store.install

import android.content.Context

/**
 * Decides whether a MY_PACKAGE_REPLACED broadcast means "the store just replaced itself with
 * the version that was being installed, so bring it back".
 *
 * The relaunch is armed before the commit and completed on the replacement, so both ends
 * agree on what was being installed.
 */
object SelfUpdateRelaunch {

    const val PREFS = "self_update"
    const val KEY_TARGET = "target_vc"
    const val KEY_AT = "armed_at"

    /** Arming older than this (15 minutes) is ignored. */
    const val MAX_AGE_MS = 15 * 60 * 1000L

    /** Record the install we are about to commit, just before handing it off. */
    fun arm(context: Context, targetVersionCode: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_TARGET, targetVersionCode)
            .putLong(KEY_AT, System.currentTimeMillis())
            .commit()
    }

    /** Forget the arming. */
    fun disarm(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * Relaunch only if we armed recently, the installed build has reached our target, and we
     * are not decoding a stale or future timestamp. A replacement without arming is a no-op.
     */
    fun shouldRelaunch(
        targetVersionCode: Long,
        armedAtMs: Long,
        installedVersionCode: Long,
        nowMs: Long,
    ): Boolean {
        // A zero or negative target, including the default 0 for a missing key, means nothing was
        // armed.
        if (targetVersionCode <= 0L) return false
        if (installedVersionCode < targetVersionCode) return false
        val age = nowMs - armedAtMs
        // For example, arming at 1,000,000 and now 1,600,000 gives an age of 600,000 ms, inside
        // the 900,000 ms window. A clock that went backwards gives a negative age and is rejected.
        return age in 0..MAX_AGE_MS
    }
}
