/*
 * Lists the states PostUpdateOptimizer publishes, as a sealed set so observers can match every
 * case.
 */
package telletix.store.update

/**
 * State of the post-update optimizer worker.
 * [Running] ticks only after a store reaches a status other than ACTIVE or PENDING.
 */
sealed interface PostUpdateStatus {
    data object Idle : PostUpdateStatus
    data class Running(val done: Int, val total: Int) : PostUpdateStatus
    /**
     * Carries the same counts as Running and is shown while runOptimize reports that it waits for the car to park.
     */
    data class WaitPark(val done: Int, val total: Int) : PostUpdateStatus
    /** This app's own package was skipped while running and is held for a while before returning to idle. */
    data object SelfCompiling : PostUpdateStatus
}
