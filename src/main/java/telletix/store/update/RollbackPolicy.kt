/*
 * Turns a rollback record, the installed version and the clock into a decision, timing a fixed
 * window from the moment of arming.
 */
package telletix.store.update

object RollbackPolicy {
  const val WINDOW_MS: Long = 4 * 60_000L

  fun decide(r: RollbackRecord, installedVersion: Long?, now: Long): RollbackDecision {
    if (installedVersion == null || installedVersion != r.toVersion) {
      return RollbackDecision.Clear
    }
    if (r.armedAt <= 0L) return RollbackDecision.Arm
    // A clock earlier than armedAt waits the whole window instead of a negative time.
    if (now < r.armedAt) return RollbackDecision.Wait(WINDOW_MS)
    val elapsed = now - r.armedAt
    return if (elapsed >= WINDOW_MS) RollbackDecision.Rollback else RollbackDecision.Wait(WINDOW_MS - elapsed)
  }
}
