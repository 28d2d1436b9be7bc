/*
 * Declares the persisted state that auto-update reads and writes: fetch time, failure counts keyed
 * by package and version, each package's bad version, staged packages and the last rollback
 * record.
 */
package telletix.store.update

/** Persisted auto-update state. */
internal interface AutoUpdateStore {
  /** Time of the last fetch, in millis. */
  var lastFetchMillis: Long
  fun failures(pkg: String, versionCode: Long): Int
  fun setFailures(pkg: String, versionCode: Long, n: Int)
  /** Version code at or below which [pkg] is not auto-updated. */
  fun badVersion(pkg: String): Long
  fun setBadVersion(pkg: String, versionCode: Long)
  /** Packages staged for install. */
  var staged: Set<String>

  /** Last rollback record, or null. */
  var rollback: RollbackRecord?
}
