/*
 * Wraps either a network failure or a catalog rejection, so callers can show either one through
 * the shared message property.
 */
package telletix.store.catalog

import telletix.store.core.UiText
import telletix.store.net.NetException
import telletix.store.net.toUiText

/** Failures the catalog pipeline can report, each carrying a user-facing message. */
sealed interface CatalogError {
    /**
     * Each case computes it from its payload on every read.
     */
    val message: UiText

    /** A network-level failure. */
    data class Network(val error: NetException) : CatalogError {
        override val message: UiText get() = error.toUiText()
    }

    /** The catalog was rejected. */
    data class Rejected(val result: AcceptResult.Rejected) : CatalogError {
        override val message: UiText get() = result.toUiText()
    }
}
