/*
 * Supplies the current wall-clock time in milliseconds as a no-argument function object.
 */
package telletix.store.update

/** The injectable wall-clock default: `System.currentTimeMillis()`. */
private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
