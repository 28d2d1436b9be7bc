/*
 * Splits a grant list into actions to run and runtime permissions the app never asked for, using
 * only plain data. Each grant's actions are flattened in order, so one grant can contribute to
 * both lists.
 */
package telletix.store.install

import telletix.store.catalog.Grant
import telletix.store.catalog.GrantAction

/**
 * The pure planning core of [GrantApplier]: given a list of grants and
 * [requestedPermissions] (the app's requested permission set), decide
 * which actions to apply and which runtime permissions to skip because
 * the app does not request them. Needs no Context or PackageManager.
 */
object GrantPlan {
    fun plan(
        grants: List<Grant>,
        requestedPermissions: Set<String>,
    ): GrantPlanResult {
        val steps = mutableListOf<PlannedGrant>()
        val notRequested = mutableListOf<PlannedGrant>()
        // distinct() drops repeated equal grants and keeps the first order. For example, [A, A]
        // with actions [RuntimePermission P, AppOp] and an empty requested set gives steps [AppOp]
        // and notRequested [P].
        for (grant in grants.distinct()) {
            for (action in grant.actions) {
                val planned = PlannedGrant(grant, action)
                if (action is GrantAction.RuntimePermission && action.permission !in requestedPermissions) {
                    notRequested += planned
                } else {
                    steps += planned
                }
            }
        }
        return GrantPlanResult(steps, notRequested)
    }
}
