/*
 * Result of one optimize pass: counts with stop reason, or unavailability.
 */
package telletix.store.setup

sealed interface OptOutcome {
    data class Done(val ok: Int, val failed: Int, val skipped: Int, val stop: String): OptOutcome
    data class Unavailable(val why: String): OptOutcome
}
