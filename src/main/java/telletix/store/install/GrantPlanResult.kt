/*
 * Holds GrantPlan's output: the actions to run and the skipped ones.
 */
package telletix.store.install

data class GrantPlanResult(
    val steps: List<PlannedGrant>,
    val notRequested: List<PlannedGrant>,
)
