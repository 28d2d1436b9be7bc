/*
 * Four outcomes RollbackPolicy.decide can return for a stored record; only Wait carries data, the
 * milliseconds still left.
 */
package telletix.store.update

sealed interface RollbackDecision {
  // Do nothing yet: grace window hasn't elapsed.
  data class Wait(val remainingMs: Long) : RollbackDecision

  // Install the downgrade target.
  data object Rollback : RollbackDecision

  // Arm a newly-installed update.
  data object Arm : RollbackDecision

  // Stale record.
  data object Clear : RollbackDecision
}
