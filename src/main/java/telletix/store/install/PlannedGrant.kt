package telletix.store.install

import telletix.store.catalog.Grant
import telletix.store.catalog.GrantAction

/** Pairs a grant with the action planned for it. */
data class PlannedGrant(val grant: Grant, val action: GrantAction)
