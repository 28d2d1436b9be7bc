/*
 * Mutable pending optimize flag, plus a failure count that implementations may override.
 */
package telletix.store.setup

/** Bíðandi optimize-gildi; failures er sjálfgefið 0 og hunsar ritun. */
interface OptPending {
    var value: Boolean
    var failures: Int
        get() = 0
        set(_) {}
}
