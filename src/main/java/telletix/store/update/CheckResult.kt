package telletix.store.update

/**
 * The result of one check-for-updates action: how many artifacts are [staged], how many
 * are [pending], and whether the check was refused as [busy].
 */
data class CheckResult(val staged: Int, val pending: Int, val busy: Boolean = false)
