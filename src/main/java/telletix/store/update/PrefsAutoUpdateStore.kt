/*
 * Stores auto-update bookkeeping in SharedPreferences, with every write done through commit so it
 * lands before the setter returns. Per-package values use keys prefixed with "bad." and "fail.".
 */
package telletix.store.update

import android.content.SharedPreferences

/** [AutoUpdateStore] backed by a SharedPreferences. */
class PrefsAutoUpdateStore(private val prefs: SharedPreferences) : AutoUpdateStore {

    override var lastFetchMillis: Long
        get() = prefs.getLong("last_fetch", 0L)
        set(v) { prefs.edit().putLong("last_fetch", v).commit() }

    /**
     * The set returned by SharedPreferences is copied on read and on write, so callers never hold
     * that instance.
     */
    override var staged: Set<String>
        get() = prefs.getStringSet("staged", emptySet())?.toSet() ?: emptySet()
        set(v) { prefs.edit().putStringSet("staged", v.toSet()).commit() }

    override fun badVersion(pkg: String): Long = prefs.getLong("bad.$pkg", 0L)

    override fun setBadVersion(pkg: String, versionCode: Long) {
        prefs.edit().putLong("bad.$pkg", versionCode).commit()
    }

    /**
     * The value is stored as "versionCode:n". A count is returned only for the same version, so
     * "42:3" gives 3 for version 42 and 0 for 43. A missing or malformed value also gives 0.
     */
    override fun failures(pkg: String, versionCode: Long): Int {
        val raw = prefs.getString("fail.$pkg", null) ?: return 0
        val parts = raw.split(":")
        val stored = parts.getOrNull(0)?.toLongOrNull() ?: return 0
        val n = parts.getOrNull(1)?.toIntOrNull() ?: return 0
        return if (stored == versionCode) n else 0
    }

    override fun setFailures(pkg: String, versionCode: Long, n: Int) {
        prefs.edit().putString("fail.$pkg", "$versionCode:$n").commit()
    }

    override var rollback: RollbackRecord?
        get() = RollbackRecord.decode(prefs.getString("rollback", null))
        set(v) {
            val e = prefs.edit()
            // Assigning null removes the key, so a later read passes null to decode.
            if (v == null) e.remove("rollback") else e.putString("rollback", v.encode())
            e.commit()
        }
}
