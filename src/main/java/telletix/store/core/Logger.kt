/*
 * Two-level logging contract. Warnings take an optional throwable, which defaults to null.
 */
package telletix.store.core

// Logger mínimo desacoplado de android.util.Log; NONE descarta todo.
interface Logger {
    fun i(msg: String)
    fun w(msg: String, t: Throwable? = null)

    companion object {
        val NONE: Logger = object : Logger {
            override fun i(msg: String) {}
            override fun w(msg: String, t: Throwable?) {}
        }
    }
}
